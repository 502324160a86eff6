package foundation.url.protocol

/**
 * Matches chunk assemblies older than the chunk assembly TTL.
 */
private class ExpiredChunkAssemblyFilter(
    private val now: Long,
    private val relay: RelayService
) : (MutableMap.MutableEntry<String, RelayService.ChunkAssembly>) -> Boolean {
    override operator fun invoke(
        it: MutableMap.MutableEntry<String, RelayService.ChunkAssembly>
    ): Boolean = now - it.value.createdAtMs > relay.chunkAssemblyTtlMs
}
