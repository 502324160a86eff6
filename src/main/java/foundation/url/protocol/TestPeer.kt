package foundation.url.protocol

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONArray
import org.json.JSONObject

/**
 * Test implementation of BootstrapPeer for unit testing.
 *
 * This is a simple, controllable implementation of the BootstrapPeer interface
 * that allows tests to create networks of peers with predetermined structures.
 *
 * Usage:
 * ```kotlin
 * // Create individual peers
 * val peerA = TestPeer("PeerA", multiaddresses = listOf("/ip4/127.0.0.1/tcp/4001"))
 * val peerB = TestPeer("PeerB", multiaddresses = listOf("/ip4/127.0.0.1/tcp/4002"))
 *
 * // Create a network
 * peerA.addKnownPeer(peerB)
 *
 * // Test discovery
 * val discovered = peerA.discoverPeers(maxPeers = 5)
 * assertEquals(listOf(peerB), discovered)
 * ```
 */
class TestPeer(
    override val peerId: String,
    override val multiaddresses: List<String>,
    initialServices: List<String> = emptyList(),
    initialLastSeen: Long = System.currentTimeMillis()
) : BootstrapPeer {

    // Thread-safe collections
    private val services = CopyOnWriteArrayList<String>(initialServices)
    private val lastSeen = AtomicLong(initialLastSeen)
    private val onlineFlag = AtomicBoolean(true)

    // Known peers (for discovery)
    private val peers = CopyOnWriteArrayList<BootstrapPeer>()

    // Test control properties
    private val latencyMs = AtomicLong(10) // Default 10ms latency
    private val failNext = AtomicBoolean(false)
    private val pings = AtomicLong(0)
    private val discovers = AtomicLong(0)

    /**
     * Returns a snapshot, so later addService or removeService calls do not change a list a caller
     * already holds.
     */
    override val advertisedServices: List<String>
        get() = services.toList()

    override val lastSeenTimestamp: Long
        get() = lastSeen.get()

    // ========== Test Control Methods ==========

    /**
     * Check if this peer is online.
     */
    fun isOnline(): Boolean = onlineFlag.get()

    /**
     * Set the online status (for simulating peer failures).
     */
    fun setOnline(online: Boolean) {
        onlineFlag.set(online)
    }

    /**
     * Get the latency for operations on this peer.
     */
    fun getPingLatencyMs(): Long = latencyMs.get()

    /**
     * Set the latency for operations on this peer (for testing timeouts).
     */
    fun setPingLatencyMs(value: Long) {
        latencyMs.set(value)
    }

    /**
     * Make the next ping fail (for testing error handling).
     */
    fun failNextPing() {
        failNext.set(true)
    }

    /**
     * Get the number of ping operations performed on this peer.
     */
    fun getPingCount(): Long = pings.get()

    /**
     * Get the number of discover operations performed on this peer.
     */
    fun getDiscoverCount(): Long = discovers.get()

    /**
     * Get the list of known peers for this peer.
     */
    fun getKnownPeers(): List<BootstrapPeer> = peers.toList()

    // ========== Peer Network Simulation ==========

    /**
     * Add a service that this peer advertises.
     */
    fun addService(service: String) {
        // The check and the add are two separate steps, so concurrent callers can still insert a
        // duplicate. Single-threaded use keeps the list unique.
        if (!services.contains(service)) {
            services.add(service)
        }
    }

    /**
     * Remove a service from this peer.
     */
    fun removeService(service: String) {
        services.remove(service)
    }

    /**
     * Add a known peer that this peer can tell others about.
     */
    fun addKnownPeer(peer: BootstrapPeer) {
        // Duplicates are judged by peerId rather than by object identity, so a second instance
        // with the same id is ignored.
        if (peers.none { it.peerId == peer.peerId }) {
            peers.add(peer)
        }
    }

    /**
     * Remove a known peer.
     */
    fun removeKnownPeer(peerId: String) {
        peers.removeIf { it.peerId == peerId }
    }

    /**
     * Update last seen to now (simulate recent contact).
     */
    fun touch() {
        lastSeen.set(System.currentTimeMillis())
    }

    /**
     * Set the last seen timestamp explicitly.
     */
    fun setLastSeen(timestamp: Long) {
        lastSeen.set(timestamp)
    }

    // ========== BootstrapPeer Implementation ==========

    override fun discoverPeers(maxPeers: Int): List<BootstrapPeer> {
        // Counted before the online check, so calls to an offline peer still show up in
        // getDiscoverCount.
        discovers.incrementAndGet()
        if (!isOnline()) return emptyList()

        // Simulate network latency
        val delay = getPingLatencyMs()
        if (delay > 0) {
            Thread.sleep(delay)
        }

        // Update last seen
        lastSeen.set(System.currentTimeMillis())

        // Known peers that are not TestPeer have no online flag, so they are always treated as
        // reachable. Filtering happens before take, so offline peers never use up the maxPeers
        // quota. A maxPeers of zero or less yields an empty list.
        return peers.filter { (it as? TestPeer)?.isOnline() ?: true }.take(maxPeers)
    }

    override fun requestIntroduction(targetPeerId: String): RendezvousInfo? {
        if (!isOnline()) return null

        // Simulate latency
        val delay = getPingLatencyMs()
        if (delay > 0) {
            Thread.sleep(delay)
        }

        // Update last seen
        lastSeen.set(System.currentTimeMillis())

        // Check if we know the target peer
        val targetPeer = peers.find { it.peerId == targetPeerId } ?: return null

        // Check if target is online
        if (targetPeer is TestPeer && !targetPeer.isOnline()) return null

        // Create circuit relay address
        val relayAddr = multiaddresses.firstOrNull() ?: return null
        // The relay is always this peer's first multiaddress. A peer with no addresses returns
        // null even when the target is known and online. The voucher expires 300_000 ms (five
        // minutes) after creation.
        return RendezvousInfo(
            relayPeerId = this.peerId,
            relayMultiaddress = relayAddr,
            reservationVoucher = "test-voucher-${System.currentTimeMillis()}",
            expiresAt = System.currentTimeMillis() + 300_000,
            circuitAddress = "/p2p/$peerId/p2p-circuit/p2p/$targetPeerId"
        )
    }

    override fun canRoute(serviceIdentifier: String): Boolean {
        if (!isOnline()) return false

        // A blank identifier never routes, even if a blank string was added as a service.
        if (serviceIdentifier.isBlank()) return false

        return services.contains(serviceIdentifier)
    }

    override fun ping(timeoutMs: Long): Boolean {
        // Every call is counted, including ones that fail through failNextPing, the offline check
        // or a timeout.
        pings.incrementAndGet()

        // Check if set to fail on next ping
        if (failNext.compareAndSet(true, false)) {
            return false
        }

        // Check if offline
        if (!isOnline()) return false

        // Simulate network latency
        val delay = getPingLatencyMs()
        // A latency above the timeout fails at once without sleeping, so timeout tests finish
        // quickly. Latency equal to the timeout still succeeds after sleeping.
        if (delay > timeoutMs) {
            return false // Timeout
        }

        if (delay > 0) {
            Thread.sleep(delay)
        }

        // Update last seen
        lastSeen.set(System.currentTimeMillis())
        return true
    }

    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("peerId", peerId)
            put("multiaddresses", JSONArray(multiaddresses))
            put("advertisedServices", JSONArray(services))
            put("lastSeenTimestamp", lastSeen.get())
            put("isTestPeer", true)
        }
    }

    companion object {
        /**
         * Create a simple test peer with minimal configuration.
         */
        fun create(
            id: String,
            services: List<String> = emptyList(),
            online: Boolean = true
        ): TestPeer {
            // hashCode can be negative, so the remainder lies in -9..9 and abs maps it to 0..9,
            // giving ports 4000 to 4009. Different ids can share a port.
            val portOffset = Math.abs(id.hashCode() % 10)
            return TestPeer(
                peerId = "QmTest$id",
                multiaddresses = listOf("/ip4/127.0.0.1/tcp/400$portOffset/p2p/QmTest$id"),
                initialServices = services
            ).apply { setOnline(online) }
        }

        /**
         * Create a network of test peers with specified connectivity.
         *
         * @param count Number of peers in the network
         * @param connectivityRatio Probability that any two peers know each other (0.0 to 1.0)
         * @param onlineRatio Percentage of peers that should be online (0.0 to 1.0)
         * @param servicesPerPeer Number of services each peer advertises
         */
        fun createNetwork(
            count: Int,
            connectivityRatio: Double = 0.5,
            onlineRatio: Double = 1.0,
            servicesPerPeer: Int = 1
        ): List<TestPeer> {
            val peers = (1..count).map { i ->
                val services = (1..servicesPerPeer).map { j ->
                    "com.test.service$i.$j"
                }
                create(
                    id = "Peer$i",
                    services = services,
                    online = Math.random() < onlineRatio
                )
            }

            // Create random connectivity
            for (peer in peers) {
                for (other in peers) {
                    // Links are drawn independently in each direction, so A may know B while B
                    // does not know A.
                    if (peer.peerId != other.peerId && Math.random() < connectivityRatio) {
                        peer.addKnownPeer(other)
                    }
                }
            }

            return peers
        }

        /**
         * Create a linear chain of peers (A -> B -> C -> D).
         */
        fun createChain(count: Int): List<TestPeer> {
            val peers = (1..count).map { i ->
                create("Chain$i", services = listOf("com.chain.service$i"))
            }

            // Links point only forward. The last peer knows nobody, and a count of 0 or 1 creates
            // no links.
            for (i in 0 until peers.size - 1) {
                peers[i].addKnownPeer(peers[i + 1])
            }

            return peers
        }

        /**
         * Create a star network (center peer knows all others).
         */
        fun createStar(satelliteCount: Int): Pair<TestPeer, List<TestPeer>> {
            val hub = create("Hub", services = listOf("com.hub.service"))
            val satellites = (1..satelliteCount).map { i ->
                val satellite = create("Satellite$i", services = listOf("com.satellite.service$i"))
                // Hub and satellites know each other both ways. Satellites learn about one another
                // only through the hub.
                satellite.addKnownPeer(hub)
                hub.addKnownPeer(satellite)
                satellite
            }
            return Pair(hub, satellites)
        }

        /**
         * Reconstruct a test peer from JSON.
         */
        fun fromJson(json: JSONObject): TestPeer {
            val multiaddresses = mutableListOf<String>()
            val addrsArray = json.getJSONArray("multiaddresses")
            for (i in 0 until addrsArray.length()) {
                multiaddresses.add(addrsArray.getString(i))
            }

            val services = mutableListOf<String>()
            // advertisedServices is optional, but multiaddresses and peerId are required. A
            // missing required key makes getJSONArray or getString throw.
            if (json.has("advertisedServices")) {
                val servicesArray = json.getJSONArray("advertisedServices")
                for (i in 0 until servicesArray.length()) {
                    services.add(servicesArray.getString(i))
                }
            }

            // The online flag and test counters are not serialized, so a rebuilt peer always
            // starts online with zero counts.
            return TestPeer(
                peerId = json.getString("peerId"),
                multiaddresses = multiaddresses,
                initialServices = services,
                initialLastSeen = json.optLong("lastSeenTimestamp", System.currentTimeMillis())
            )
        }
    }
}
