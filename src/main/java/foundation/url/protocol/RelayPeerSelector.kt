package foundation.url.protocol

/**
 * Selects an alternative relay peer.
 * Prefers relays other than the current one if available, falls back to any publicly reachable relay.
 * Among candidates, the one with the lowest known latency is chosen.
 */
internal class RelayPeerSelector(
    private val service: RelayService,
    private val discovery: RelayDiscovery
) : () -> PeerInfo? {
    /**
     * Returns null only when no publicly reachable relay is known. The current relay is chosen
     * only when it is the sole option.
     */
    override fun invoke(): PeerInfo? {
        val currentRelay = service.getCurrentRelayPeerId()
        val allRelays = discovery.getPubliclyReachableRelays()
        val alternativeRelays = allRelays.filter { it.peerId != currentRelay }

        val selectedRelay = when {
            alternativeRelays.isNotEmpty() -> {
                // Prefer an alternative peer
                alternativeRelays.minByOrNull { it.latencyMs ?: Long.MAX_VALUE } ?: alternativeRelays.first()
            }
            allRelays.isNotEmpty() -> {
                // Fall back to any relay if we have nowhere else to go
                allRelays.minByOrNull { it.latencyMs ?: Long.MAX_VALUE } ?: allRelays.first()
            }
            else -> null
        }

        // Advertised services are left empty because the relay info carries only the peer ID and addresses.
        return selectedRelay?.let {
            PeerInfo(
                peerId = it.peerId,
                multiaddresses = it.multiaddresses,
                advertisedServices = emptyList()
            )
        }
    }
}
