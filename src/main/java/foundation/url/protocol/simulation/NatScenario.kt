package foundation.url.protocol.simulation

/**
 * NAT (Network Address Translation) scenario
 *
 * Groups simulated peers into:
 * - Public peers (publicly reachable)
 * - NAT peers (behind NAT devices)
 * - Relay peers (can help NAT peers connect)
 *
 * @property publicPeers Peers that are publicly reachable
 * @property natPeers Peers behind NAT
 * @property relayPeers Peers that can relay for NAT peers
 */
data class NatScenario(
    val publicPeers: List<SimulatedPeer>,
    val natPeers: List<SimulatedPeer>,
    val relayPeers: List<SimulatedPeer>
)
