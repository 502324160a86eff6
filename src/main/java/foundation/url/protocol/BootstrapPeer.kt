package foundation.url.protocol

import org.json.JSONObject

/**
 * A known peer of the url:// network: its identity, addresses and advertised services, and the
 * operations the registry and protocol run against it.
 */
interface BootstrapPeer {
    /**
     * How the peer is known: its id, where it listens, the services it advertises and when it was
     * last seen.
     */
    val peerId: String
    val multiaddresses: List<String>
    val advertisedServices: List<String>
    val lastSeenTimestamp: Long

    /** Asks this peer for up to [maxPeers] peers it knows. */
    fun discoverPeers(maxPeers: Int): List<BootstrapPeer>

    /** Asks this peer to introduce us to [targetPeerId] through a relay. */
    fun requestIntroduction(targetPeerId: String): RendezvousInfo?

    /** Whether this peer advertises [serviceIdentifier]. */
    fun canRoute(serviceIdentifier: String): Boolean

    /** Whether this peer answers within [timeoutMs]. */
    fun ping(timeoutMs: Long): Boolean

    fun toJson(): JSONObject
}
