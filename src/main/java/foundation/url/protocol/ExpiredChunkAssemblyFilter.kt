package foundation.url.protocol

/**
 * Generated from lambda in [RelayService.reassembleAndHandle].
 */
private class ExpiredChunkAssemblyFilter(
    private val now: Long,
    private val relay: RelayService
) : (MutableMap.MutableEntry<String, RelayService.ChunkAssembly>) -> Boolean {
    override operator fun invoke(
        it: MutableMap.MutableEntry<String, RelayService.ChunkAssembly>
    ): Boolean = now - it.value.createdAtMs > relay.chunkAssemblyTtlMs
}
