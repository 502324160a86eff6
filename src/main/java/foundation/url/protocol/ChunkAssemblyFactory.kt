package foundation.url.protocol

/**
 * Creates an empty chunk assembly sized for a chunked relay request.
 */
private class ChunkAssemblyFactory(
    private val request: RelayProtocol.RelayRequest,
    private val now: Long
) : (String) -> RelayService.ChunkAssembly {
    override operator fun invoke(key: String): RelayService.ChunkAssembly =
        RelayService.ChunkAssembly(request.totalChunks, now)
}
