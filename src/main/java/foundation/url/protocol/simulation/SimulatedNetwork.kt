package foundation.url.protocol.simulation

import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Simulated network topology manager.
 *
 * Provides factory methods for creating various network configurations:
 * - Full mesh: All peers connected to all others
 * - Star: One hub connected to all satellites
 * - Random: Random connections with configurable density
 * - NAT scenarios: Public and NAT'd peers with relays
 * - Partition scenarios: Split network into isolated groups
 *
 * All operations work on the virtual clock for deterministic testing.
 *
 * @property clock The virtual clock for time control
 */
class SimulatedNetwork(
    val clock: SimulationClock,
    val random: Random = Random(0)
) {
    private val peers = ConcurrentHashMap<String, SimulatedPeer>()
    private val connections = CopyOnWriteArrayList<SimulatedConnection>()
    private val partitions = CopyOnWriteArrayList<Set<String>>()
    private var peerCounter = 0

    /** Get all peers in the network */
    val allPeers: List<SimulatedPeer> get() = peers.values.toList()

    /** Get peer by ID */
    fun getPeer(peerId: String): SimulatedPeer? = peers[peerId]

    /** Get all connections */
    val allConnections: List<SimulatedConnection> get() = connections.toList()

    /**
     * Create a new peer with the given configuration.
     *
     * @param id Peer ID
     * @param services Published services
     * @param natType NAT type
     * @param latencyMs Default latency in milliseconds
     * @param bandwidthMbps Bandwidth in Mbps
     * @param packetLossRate Packet loss rate (0.0 to 1.0)
     * @param jitterMs Latency variation range for realistic network simulation
     * @return The created peer
     */
    fun createPeer(
        id: String = "Peer${++peerCounter}",
        services: List<String> = emptyList(),
        natType: NatType = NatType.OPEN,
        latencyMs: Long = 10,
        bandwidthMbps: Int = 100,
        packetLossRate: Double = 0.0,
        jitterMs: LongRange = 0L..0L
    ): SimulatedPeer {
        // Each peer gets its own Random seeded from the network's generator, so a run with the
        // same network seed and the same order of calls gives the same peer behaviour.
        val peer = SimulatedPeer.create(
            id = id,
            clock = clock,
            services = services,
            natType = natType,
            latencyMs = latencyMs,
            packetLossRate = packetLossRate,
            random = Random(random.nextLong())
        ).apply {
            inboundBandwidth = Bandwidth.mbps(bandwidthMbps)
            outboundBandwidth = Bandwidth.mbps(bandwidthMbps)
            this.jitterMs = jitterMs
        }
        peers[peer.peerId] = peer
        return peer
    }

    /**
     * Remove a peer from the network.
     */
    fun removePeer(peerId: String) {
        // Connections touching the peer are removed outright, not just closed, so they drop out of
        // the stats too.
        peers.remove(peerId)
        // Remove all connections involving this peer
        connections.removeIf { conn ->
            conn.source.peerId == peerId || conn.target.peerId == peerId
        }
    }

    /**
     * Create a connection between two peers.
     *
     * @param peer1 Source peer
     * @param peer2 Target peer
     * @param latencyMs Connection latency in milliseconds
     * @return The created connection from peer1 to peer2
     */
    fun connect(
        peer1: SimulatedPeer,
        peer2: SimulatedPeer,
        latencyMs: Long = 10
    ): SimulatedConnection {
        // The seed is drawn from the shared generator, so adding, removing or reordering connect
        // calls changes the randomness of every later peer and connection.
        val connection = SimulatedConnection(
            source = peer1,
            target = peer2,
            clock = clock,
            random = Random(random.nextLong()),
            latencyMs = latencyMs,
        )
        connections.add(connection)
        // Add to known peers
        peer1.addKnownPeer(peer2)
        peer2.addKnownPeer(peer1)
        // Record contact
        peer1.recordContact(peer2.peerId)
        // Only the source records an outbound contact; the target records it as inbound, so a
        // one-way connect leaves the two peers with asymmetric contact records.
        peer2.recordInboundContact(peer1.peerId)
        return connection
    }

    /**
     * Create bidirectional connection (returns both connection objects).
     */
    fun connectBidirectional(
        peer1: SimulatedPeer,
        peer2: SimulatedPeer,
        latencyMs: Long = 10
    ): Pair<SimulatedConnection, SimulatedConnection> {
        val conn1 = connect(peer1, peer2, latencyMs)
        val conn2 = connect(peer2, peer1, latencyMs)
        return Pair(conn1, conn2)
    }

    /**
     * Disconnect two peers.
     */
    fun disconnect(peer1: SimulatedPeer, peer2: SimulatedPeer) {
        // Matching connections are closed, not removed, so they stay in the list and still count
        // in getStats; healAllPartitions would reopen them.
        connections.filter { conn ->
            (conn.source.peerId == peer1.peerId && conn.target.peerId == peer2.peerId) ||
            (conn.source.peerId == peer2.peerId && conn.target.peerId == peer1.peerId)
        }.forEach { it.close() }

        peer1.removeKnownPeer(peer2.peerId)
        peer2.removeKnownPeer(peer1.peerId)
    }

    /**
     * Create a full mesh topology where every peer connects to every other peer.
     *
     * @param count Number of peers
     * @param latencyMs Latency for all connections
     * @param services Services for every peer (if empty, each peer gets its own service)
     * @return List of created peers
     */
    fun createFullMesh(
        count: Int,
        latencyMs: Long = 10,
        services: List<String> = emptyList()
    ): List<SimulatedPeer> {
        val peers = (1..count).map { i ->
            createPeer(
                id = "Mesh$i",
                services = if (services.isEmpty()) listOf("mesh.service.$i") else services,
                latencyMs = latencyMs,
            )
        }

        // Starting j at i + 1 visits each unordered pair once; connectBidirectional then adds both
        // directions, giving count * (count - 1) connections, e.g. 4 peers give 12.
        for (i in peers.indices) {
            for (j in i + 1 until peers.size) {
                connectBidirectional(peers[i], peers[j], latencyMs)
            }
        }

        return peers
    }

    /**
     * Create a star topology with one hub and multiple satellites.
     *
     * @param satellites Number of satellite peers
     * @param latencyToHubMs Latency from satellites to hub
     * @return Pair of (hub, satellites)
     */
    fun createStarTopology(
        satellites: Int,
        latencyToHubMs: Long = 5
    ): Pair<SimulatedPeer, List<SimulatedPeer>> {
        val hub = createPeer(
            id = "Hub",
            services = listOf("hub.service"),
            latencyMs = latencyToHubMs,
        )

        val satellitePeers = (1..satellites).map { i ->
            val satellite = createPeer(
                id = "Satellite$i",
                services = listOf("satellite.service.$i"),
                latencyMs = latencyToHubMs,
            )
            connectBidirectional(hub, satellite, latencyToHubMs)
            satellite
        }

        return Pair(hub, satellitePeers)
    }

    /**
     * Create a random topology with configurable connection density.
     *
     * @param count Number of peers
     * @param connectionsPerPeer Number of random targets each peer connects to
     * @param latencyMs Base latency for connections
     * @return List of created peers
     */
    fun createRandomTopology(
        count: Int,
        connectionsPerPeer: Int = 3,
        latencyMs: Long = 10
    ): List<SimulatedPeer> {
        val peers = (1..count).map { i ->
            createPeer(
                id = "Random$i",
                services = listOf("random.service.$i"),
                latencyMs = latencyMs,
            )
        }

        // Create connections with some randomness
        for (peer in peers) {
            // Shuffling with the network's seeded generator keeps the topology repeatable for the
            // same seed. If connectionsPerPeer exceeds count - 1, take just returns all other
            // peers.
            val targets = peers
                .filter { it.peerId != peer.peerId }
                .shuffled(random)
                .take(connectionsPerPeer)

            // Only the peer-to-target direction is checked; since connectBidirectional always adds
            // both directions, a pair already linked from the other side is also found and
            // skipped.
            for (target in targets) {
                // Avoid duplicate connections
                if (connections.none { conn ->
                    conn.source.peerId == peer.peerId &&
                    conn.target.peerId == target.peerId
                }) {
                    connectBidirectional(peer, target, latencyMs)
                }
            }
        }

        return peers
    }

    /**
     * Create a chain topology where peers are connected in a line.
     *
     * @param count Number of peers
     * @param latencyMs Latency for connections
     * @return List of created peers in chain order
     */
    fun createChain(
        count: Int,
        latencyMs: Long = 10
    ): List<SimulatedPeer> {
        val peers = (1..count).map { i ->
            createPeer(
                id = "Chain$i",
                services = listOf("chain.service.$i"),
                latencyMs = latencyMs,
            )
        }

        // For count of 0 or 1 the range is empty and no connections are made; otherwise count - 1
        // pairs are linked.
        for (i in 0 until peers.size - 1) {
            connectBidirectional(peers[i], peers[i + 1], latencyMs)
        }

        return peers
    }

    /**
     * Create a NAT scenario with public and private peers.
     *
     * Creates:
     * - publicPeers public peers (can be relays)
     * - natPeers NAT-ed peers that must use relays
     *
     * @param publicCount Number of public peers
     * @param natCount Number of NAT peers
     * @param relayCount Number of public peers that act as relays
     * @return NatScenario of (public peers, NAT peers, relays)
     */
    fun createNatScenario(
        publicCount: Int,
        natCount: Int,
        relayCount: Int
    ): NatScenario {
        // Relays are taken from the first relayCount public peers, so they must exist among them.
        require(relayCount <= publicCount) { "relayCount ($relayCount) cannot exceed publicCount ($publicCount)" }

        // Create public peers
        val publicPeers = (1..publicCount).map { i ->
            createPeer(
                id = "Public$i",
                services = listOf("public.service.$i"),
                natType = NatType.OPEN,
                latencyMs = 10,
            )
        }

        // Relays are a subset of public peers
        val relayPeers = publicPeers.take(relayCount)

        // Create NAT peers
        val natPeers = (1..natCount).map { i ->
            createPeer(
                id = "NAT$i",
                services = listOf("nat.service.$i"),
                natType = NatType.SYMMETRIC,
                latencyMs = 20,
            )
        }

        // Connect public peers to each other
        for (i in publicPeers.indices) {
            for (j in i + 1 until publicPeers.size) {
                connectBidirectional(publicPeers[i], publicPeers[j])
            }
        }

        // NAT peers connect ONLY to relays (not to other NAT peers directly)
        for (natPeer in natPeers) {
            for (relay in relayPeers) {
                // Two separate one-way connects are made per NAT peer and relay; with 3 NAT peers
                // and 2 relays this adds 12 connections.
                connect(natPeer, relay)
                connect(relay, natPeer)
            }
        }

        return NatScenario(publicPeers, natPeers, relayPeers)
    }

    /**
     * Partition the network into isolated groups.
     *
     * Connections between the two groups are closed.
     *
     * @param group1 Set of peer IDs in first partition
     * @param group2 Set of peer IDs in second partition
     */
    fun partition(group1: Set<String>, group2: Set<String>) {
        // Groups are kept so canCommunicate can still refuse direct traffic across the split even
        // after healAllPartitions reopens nothing but before it clears the list.
        partitions.addAll(listOf(group1, group2))

        // Mark connections between partitions as down
        for (conn in connections) {
            // A connection whose ends are both in one group, or in neither group, is left
            // untouched.
            val sourceInGroup1 = group1.contains(conn.source.peerId)
            val targetInGroup1 = group1.contains(conn.target.peerId)
            val sourceInGroup2 = group2.contains(conn.source.peerId)
            val targetInGroup2 = group2.contains(conn.target.peerId)

            if ((sourceInGroup1 && targetInGroup2) || (sourceInGroup2 && targetInGroup1)) {
                conn.close()
            }
        }
    }

    /**
     * Heal all partitions and restore connectivity.
     */
    fun healAllPartitions() {
        partitions.clear()

        // Reopen closed connections
        for (conn in connections) {
            // This reopens every closed connection, including those closed by disconnect, not just
            // those closed by partition.
            if (!conn.isOpen) {
                conn.reopen()
            }
        }
    }

    /**
     * Check if two peers can communicate.
     */
    fun canCommunicate(peerId1: String, peerId2: String): Boolean {
        val peer1 = peers[peerId1] ?: return false
        val peer2 = peers[peerId2] ?: return false

        if (!peer1.isOnline || !peer2.isOnline) return false

        // Check partitions
        for ((group1, group2) in partitions.chunked(2)) {
            // partition() adds its two groups one after the other. Only two peers in opposite
            // groups of one split, whose connections it closed, need a relay path; a peer in
            // neither group keeps its links. Splits are checked in the order they were added,
            // and the first one found decides the answer.
            if ((peerId1 in group1 && peerId2 in group2) || (peerId1 in group2 && peerId2 in group1)) {
                return hasRelayPath(peer1, peer2)  // Different partitions, need relay
            }
        }

        // Check NAT reachability
        if (peer2.isReachableFrom(peer1)) return true

        // Can use relay
        return hasRelayPath(peer1, peer2)
    }

    /**
     * Check if a relay path exists between two peers.
     */
    private fun hasRelayPath(source: SimulatedPeer, target: SimulatedPeer): Boolean {
        // Simple check: look for a connected NAT-OPEN peer as relay
        return allPeers.any { relay ->
            relay.natType == NatType.OPEN &&
            relay.isOnline &&
            connections.any {
                // Only open connections count, so links closed by partition or disconnect do not
                // form a relay hop. Both hops must go the right way: source to relay, then relay
                // to target.
                it.isOpen &&
                it.source.peerId == source.peerId &&
                it.target.peerId == relay.peerId
            } &&
            connections.any {
                it.isOpen &&
                it.source.peerId == relay.peerId &&
                it.target.peerId == target.peerId
            }
        }
    }

    /**
     * Advance the simulation by a specific time duration.
     * Deterministically advances the virtual clock.
     *
     * @param durationMs Time to advance in milliseconds
     */
    fun advanceTimeMs(durationMs: Long) {
        clock.advanceTime(durationMs)
    }

    /**
     * Advance until the clock is idle or the maximum duration is reached.
     *
     * @param maxDurationMs Maximum time to advance
     * @param stepMs Time advanced per step
     * @return Time advanced in milliseconds
     */
    fun advanceUntilQuiet(
        maxDurationMs: Long = 60000,
        stepMs: Long = 100
    ): Long {
        val startTime = clock.currentTimeMillis()
        var totalAdvanced = 0L

        // The loop stops on idle or when the step total reaches the maximum; because it advances
        // in whole steps, it can overshoot maxDurationMs by up to stepMs - 1.
        while (totalAdvanced < maxDurationMs && !clock.isIdle()) {
            clock.advanceTime(stepMs)
            totalAdvanced += stepMs
        }

        // Measured from the clock rather than the step total, so the returned time reflects the
        // clock's own reading.
        return clock.currentTimeMillis() - startTime
    }

    /**
     * Get network statistics.
     */
    fun getStats(): NetworkStats {
        val peers = allPeers
        val connections = allConnections
        return NetworkStats(
            totalPeers = peers.size,
            onlinePeers = peers.count { it.isOnline },
            totalConnections = connections.size,
            openConnections = connections.count { it.isOpen },
            totalMessagesSent = connections.sumOf { it.sentCount },
            totalMessagesReceived = connections.sumOf { it.receivedCount },
            totalBytesTransferred = connections.sumOf { it.totalBytesTransferred },
            partitionCount = partitions.size
        )
    }

    /**
     * Clear all peers and connections.
     */
    fun clear() {
        peers.clear()
        connections.clear()
        partitions.clear()
        // Resetting the counter makes later default IDs start again at Peer1.
        peerCounter = 0
    }

    override fun toString(): String {
        val stats = getStats()
        return "SimulatedNetwork(peers=${stats.totalPeers}, connections=${stats.totalConnections}, " +
                "partitions=${stats.partitionCount})"
    }
}
