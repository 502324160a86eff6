package foundation.url.protocol

/**
 * Matches outgoing chunked responses older than the chunk assembly TTL.
 */
private class ExpiredChunkResponseFilter(
    private val now: Long,
    private val relay: RelayService
) : (MutableMap.MutableEntry<String, RelayService.OutgoingChunkedResponse>) -> Boolean {
    override operator fun invoke(
        entry: MutableMap.MutableEntry<String, RelayService.OutgoingChunkedResponse>
    ): Boolean = now - entry.value.createdAtMs > relay.chunkAssemblyTtlMs
}
