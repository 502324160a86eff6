package foundation.url.protocol

/**
 * Provides the default bootstrap peers.
 */
internal object DefaultBootstrapPeersProvider : () -> List<BootstrapPeer> {

    /**
     * Builds a new list on every call, with the wasmserver relay first and the hardware-fabric
     * relay second.
     */
    override fun invoke(): List<BootstrapPeer> {
        return listOf(
            // wasmserver relay
            UrlProtocol.createWasmserverBootstrapPeer(),
            // hardware-fabric relay
            UrlProtocol.createHardwareFabricBootstrapPeer()
        )
    }
}
