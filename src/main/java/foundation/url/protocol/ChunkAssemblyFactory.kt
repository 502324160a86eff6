package foundation.url.protocol

/**
 * Generated from lambda in [RelayService.reassembleAndHandle].
 */
private class ChunkAssemblyFactory(
    private val request: RelayProtocol.RelayRequest,
    private val now: Long
) : (String) -> RelayService.ChunkAssembly {
    override operator fun invoke(key: String): RelayService.ChunkAssembly =
        RelayService.ChunkAssembly(request.totalChunks, now)
}
