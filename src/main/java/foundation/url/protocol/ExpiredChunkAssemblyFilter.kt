package foundation.url.protocol

/**
 * Matches chunk assemblies older than the chunk assembly TTL.
 */
private class ExpiredChunkAssemblyFilter(
    private val now: Long,
    private val relay: RelayService
) : (MutableMap.MutableEntry<String, RelayService.ChunkAssembly>) -> Boolean {
    override operator fun invoke(
        entry: MutableMap.MutableEntry<String, RelayService.ChunkAssembly>
    ): Boolean = now - entry.value.createdAtMs > relay.chunkAssemblyTtlMs
}
