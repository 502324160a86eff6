package foundation.url.protocol.simulation

import foundation.url.protocol.BootstrapPeer
import foundation.url.protocol.RendezvousInfo
import foundation.url.protocol.TestPeer
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * A simulated peer that wraps a BootstrapPeer with configurable network characteristics.
 *
 * SimulatedPeer adds network simulation capabilities to the wrapped peer:
 * - NAT type restrictions (reachable only from certain peers based on NAT type)
 * - Latency and packet loss
 * - Bandwidth limits
 * - Online/offline state
 *
 * Example:
 * ```kotlin
 * val clock = SimulationClock()
 *
 * // Open peer is reachable from anyone
 * val openPeer = SimulatedPeer.create(
 *     id = "open_peer",
 *     clock = clock,
 *     natType = NatType.OPEN
 * )
 *
 * // Symmetric NAT peer is never directly reachable
 * val natPeer = SimulatedPeer.create(
 *     id = "nat_peer",
 *     clock = clock,
 *     natType = NatType.SYMMETRIC
 * )
 * ```
 */
class SimulatedPeer(
    private val innerPeer: BootstrapPeer,
    private val clock: SimulationClock,
    private val random: Random = Random(0),

    // Network characteristics
    val natType: NatType = NatType.OPEN,
    var inboundBandwidth: Bandwidth = Bandwidth.UNLIMITED,
    var outboundBandwidth: Bandwidth = Bandwidth.UNLIMITED,
    var latencyMs: Long = 0L,
    var jitterMs: LongRange = 0L..0L,
    var packetLossRate: Double = 0.0
) : BootstrapPeer {

    // Track which peers this peer has contacted (for NAT traversal)
    private val contactedPeers = ConcurrentHashMap.newKeySet<String>()

    // Track which peers have contacted this peer
    private val inboundContactedBy = ConcurrentHashMap.newKeySet<String>()

    // Online state
    private val _isOnline = AtomicBoolean(true)

    /**
     * Offline state is held here, separate from the wrapped peer, and is the only state checked by
     * every network call.
     */
    var isOnline: Boolean
        get() = _isOnline.get()
        set(value) = _isOnline.set(value)

    // Services (can be modified)
    private val _services = CopyOnWriteArrayList(innerPeer.advertisedServices)

    override val peerId: String
        get() = innerPeer.peerId

    override val multiaddresses: List<String>
        get() = innerPeer.multiaddresses

    override val advertisedServices: List<String>
        get() = _services.toList()

    /**
     * Starts at the wrapped peer's value; after that only ping, discoverPeers and
     * requestIntroduction update it, using simulated time.
     */
    private val _lastSeen = AtomicLong(innerPeer.lastSeenTimestamp)
    override val lastSeenTimestamp: Long
        get() = _lastSeen.get()

    // Maintain list of known peers
    private val knownPeers = CopyOnWriteArrayList<BootstrapPeer>()

    // ==================== BootstrapPeer Implementation ====================

    override fun ping(timeoutMs: Long): Boolean {
        // Check if peer is online
        if (!isOnline) return false

        // Check packet loss
        if (random.nextDouble() < packetLossRate) return false

        // Simulate latency
        val jitter = if (jitterMs.isEmpty()) 0L
            else jitterMs.first + random.nextLong(jitterMs.last - jitterMs.first + 1).coerceAtLeast(0L)
        // Jitter is drawn inclusively from first..last; an empty range gives 0. The loss draw
        // happens first, so with a seeded Random the order of draws fixes the outcome of each
        // call.
        val totalLatency = latencyMs + jitter
        // The timeout check runs before the clock advances, so a ping that would exceed the
        // timeout costs no simulated time. With latencyMs 50 and jitter 10..30, the delay is 60 to
        // 80; a timeout of 70 fails whenever the draw exceeds 20.
        if (totalLatency > timeoutMs) return false

        // Advance clock by latency (simulates time passing during network round-trip)
        clock.advanceTime(totalLatency)

        // Update last seen time
        _lastSeen.set(clock.currentTimeMillis())

        return true
    }

    override fun discoverPeers(maxPeers: Int): List<BootstrapPeer> {
        if (!isOnline) return emptyList()

        // Simulate latency
        val jitter = if (jitterMs.isEmpty()) 0L
            else jitterMs.first + random.nextLong(jitterMs.last - jitterMs.first + 1).coerceAtLeast(0L)
        val totalLatency = latencyMs + jitter
        // Discovery always succeeds when online: no packet loss and no timeout apply here, unlike
        // ping.
        clock.advanceTime(totalLatency)
        _lastSeen.set(clock.currentTimeMillis())

        // Peers that are not SimulatedPeer are treated as online. Filtering before take means
        // offline peers never use up one of the maxPeers slots.
        return knownPeers
            .filter { (it as? SimulatedPeer)?.isOnline ?: true }
            .take(maxPeers)
    }

    override fun requestIntroduction(targetPeerId: String): RendezvousInfo? {
        if (!isOnline) return null

        // Simulate latency
        val jitter = if (jitterMs.isEmpty()) 0L
            else jitterMs.first + random.nextLong(jitterMs.last - jitterMs.first + 1).coerceAtLeast(0L)
        // Latency is charged even when the target turns out to be unknown or offline.
        val totalLatency = latencyMs + jitter
        clock.advanceTime(totalLatency)
        _lastSeen.set(clock.currentTimeMillis())

        // Find target peer and create rendezvous info
        val targetPeer = knownPeers.find { it.peerId == targetPeerId } ?: return null
        if (targetPeer is SimulatedPeer && !targetPeer.isOnline) return null

        // Returns null when this peer has no multiaddress. The voucher embeds the simulated time,
        // and expiresAt is 300_000 ms, five minutes, after that time.
        return RendezvousInfo(
            relayPeerId = peerId,
            relayMultiaddress = multiaddresses.firstOrNull() ?: return null,
            reservationVoucher = "sim-voucher-${clock.currentTimeMillis()}",
            expiresAt = clock.currentTimeMillis() + 300_000,
            circuitAddress = "/p2p/$peerId/p2p-circuit/p2p/$targetPeerId"
        )
    }

    override fun canRoute(serviceIdentifier: String): Boolean {
        if (!isOnline) return false
        // A blank identifier never routes, even if one was added as a service.
        return serviceIdentifier.isNotBlank() && _services.contains(serviceIdentifier)
    }

    override fun toJson(): JSONObject {
        // The simulation fields are written on top of the wrapped peer's JSON, replacing any keys
        // with the same names.
        val json = innerPeer.toJson()
        json.put("natType", natType.name)
        json.put("latencyMs", latencyMs)
        json.put("packetLossRate", packetLossRate)
        json.put("isOnline", isOnline)
        return json
    }

    // ==================== NAT Simulation ====================

    /**
     * Check if this peer can be reached from the source peer (NAT simulation).
     */
    fun isReachableFrom(source: SimulatedPeer): Boolean {
        if (!isOnline) return false

        return when (natType) {
            NatType.OPEN -> true
            // Full cone opens to every source once this peer has contacted anyone at all.
            NatType.FULL_CONE -> contactedPeers.isNotEmpty()
            NatType.RESTRICTED_CONE -> contactedPeers.contains(source.peerId)
            // Port-restricted is modelled the same as restricted cone: reachable only from peers
            // this one contacted first.
            NatType.PORT_RESTRICTED -> contactedPeers.contains(source.peerId)
            NatType.SYMMETRIC -> false  // Symmetric NAT = requires relay
        }
    }

    /**
     * Record that this peer has contacted another peer (for NAT simulation).
     */
    fun recordContact(otherPeerId: String) {
        contactedPeers.add(otherPeerId)
    }

    /**
     * Record that another peer has contacted this peer.
     */
    fun recordInboundContact(otherPeerId: String) {
        inboundContactedBy.add(otherPeerId)
    }

    // ==================== Configuration ====================

    /**
     * Add a service to this peer's advertised services.
     */
    fun addService(service: String) {
        // Keeps the service list free of duplicates; removeService removes one occurrence.
        if (!_services.contains(service)) {
            _services.add(service)
        }
    }

    /**
     * Remove a service from this peer's advertised services.
     */
    fun removeService(service: String) {
        _services.remove(service)
    }

    /**
     * Add a known peer to discover.
     */
    fun addKnownPeer(peer: BootstrapPeer) {
        // Peers are unique by peerId; a second peer with the same id is ignored and the first one
        // stays.
        if (!knownPeers.any { it.peerId == peer.peerId }) {
            knownPeers.add(peer)
        }
    }

    /**
     * Remove a known peer.
     */
    fun removeKnownPeer(peerId: String) {
        knownPeers.removeIf { it.peerId == peerId }
    }

    /**
     * Get all known peers.
     */
    fun getKnownPeers(): List<BootstrapPeer> = knownPeers.toList()

    /**
     * Clear contact history (for NAT simulation).
     */
    fun clearContactHistory() {
        contactedPeers.clear()
        inboundContactedBy.clear()
    }

    /**
     * Create a MessageDelayer based on this peer's network characteristics.
     */
    fun createDelayer(): MessageDelayer {
        // Bandwidth is the innermost stage. Constant latency is chained ahead of it, and jitter
        // and loss then wrap the whole chain.
        var delayer: MessageDelayer = BandwidthDelayer(outboundBandwidth, clock)

        if (latencyMs > 0) {
            delayer = MessageDelayer.chained(
                MessageDelayer.constant(clock, latencyMs),
                delayer
            )
        }

        // A range such as 0..0 adds no jitter stage.
        if (!jitterMs.isEmpty() && jitterMs.last > 0) {
            delayer = delayer.withJitter(clock, jitterMs, random)
        }

        if (packetLossRate > 0) {
            delayer = delayer.withPacketLoss(packetLossRate, random)
        }

        return delayer
    }

    companion object {
        /**
         * Create a SimulatedPeer with the given ID and configuration.
         */
        fun create(
            id: String,
            clock: SimulationClock,
            services: List<String> = emptyList(),
            natType: NatType = NatType.OPEN,
            latencyMs: Long = 0L,
            packetLossRate: Double = 0.0,
            random: Random = Random(0)
        ): SimulatedPeer {
            // The inner peer is always created online; the wrapper's own isOnline flag decides
            // reachability. Jitter and bandwidth keep their defaults and can be set afterward
            // through the public properties.
            val innerPeer = TestPeer(
                peerId = id,
                multiaddresses = listOf("/ip4/127.0.0.1/tcp/4001/p2p/$id"),
                initialServices = services
            )

            return SimulatedPeer(
                innerPeer = innerPeer,
                clock = clock,
                random = random,
                natType = natType,
                latencyMs = latencyMs,
                packetLossRate = packetLossRate
            )
        }
    }

    override fun toString(): String {
        return "SimulatedPeer(id=$peerId, nat=$natType, online=$isOnline, latency=${latencyMs}ms)"
    }
}
