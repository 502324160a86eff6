/*
 * Drives the simulated network entirely in virtual time: a SimulationClock runs scheduled
 * callbacks only when a test advances it. SimulatedNetwork uses that clock and a seeded Random to
 * create peers, wire them into connections and topologies, and decide reachability from NAT type,
 * online state, partitions and relays. Sends, pings and MessageDelayer futures complete only as
 * the clock moves, so tests assert completion at exact virtual instants, and fixed seeds make
 * random topologies, delays and losses repeatable.
 */
package foundation.url.protocol.simulation

import java.io.IOException
import java.util.Random
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertSame
import kotlin.test.assertTrue

class NetworkSimulationTest {
    private val clock = SimulationClock()
    private val network = SimulatedNetwork(clock, Random(7))

    /** Virtual time at which [future] completes, after running the clock until idle. */
    private fun completionTime(future: CompletableFuture<Unit>): Long {
        // whenComplete runs at once if the future is already done, so a delay that finished
        // synchronously reports the current time, not -1; advancing until idle fires every pending
        // callback before the time is read.
        var doneAt = -1L
        future.whenComplete { _, _ -> doneAt = clock.currentTimeMillis() }
        clock.advanceUntilIdle()
        assertTrue(future.isDone)
        return doneAt
    }

    /**
     * get() wraps a failed future's error in ExecutionException; the cause is the exception the
     * simulation raised.
     */
    private fun failureOf(future: CompletableFuture<Unit>): Throwable =
        assertFailsWith<ExecutionException> { future.get() }.cause!!

    @Test
    fun aPayloadIsDeliveredInVirtualTimeAndCounted() {
        val a = network.createPeer("A", services = listOf("svc.a"))
        val b = network.createPeer("B", bandwidthMbps = 1)
        val connection = network.connect(a, b, latencyMs = 10)

        // 125,000 bytes: 10 ms out of A at 100 Mbps, 10 ms latency, 1000 ms into B at 1 Mbps.
        val sent = connection.send(ByteArray(125_000))
        // 1,019 ms is one short of the 10 + 10 + 1,000 ms total, so the send must still be pending
        // here.
        clock.advanceTime(1_019)
        assertFalse(sent.isDone)
        clock.advanceTime(1)
        assertTrue(sent.isDone && !sent.isCompletedExceptionally)
        // The logged latency is the whole 1,020 ms, not only the 10 ms link latency.
        assertEquals(1_020, connection.getMessageLog().single().latencyMs)

        assertSame(a, network.getPeer("A"))
        assertTrue(network.canCommunicate("A", "B"))
        // The stats are compared as one value, so adding a counter or changing any count alters
        // this expectation.
        assertEquals(NetworkStats(2, 2, 1, 1, 1, 1, 125_000, 0), network.getStats())
    }

    @Test
    fun topologiesAreWiredAsDescribed() {
        val mesh = network.createFullMesh(4)
        // A mesh of 4 has one connection per ordered pair: 4 × 3 = 12.
        assertEquals(12, network.allConnections.size)
        assertTrue(mesh.all { p -> mesh.all { q -> p === q || network.canCommunicate(p.peerId, q.peerId) } })

        val (hub, satellites) = network.createStarTopology(3)
        assertEquals(3, hub.getKnownPeers().size)
        assertEquals(listOf(hub.peerId), satellites[0].getKnownPeers().map { it.peerId })

        val chain = network.createChain(4)
        assertEquals(listOf("Chain2"), chain[0].getKnownPeers().map { it.peerId })
        assertEquals(setOf("Chain1", "Chain3"), chain[1].getKnownPeers().map { it.peerId }.toSet())
        // The star adds 3 links and the chain 3, each counted in both directions: 6 + 6 more.
        assertEquals(12 + 6 + 6, network.allConnections.size)

        fun randomLinks(seed: Long): Set<Pair<String, String>> {
            val net = SimulatedNetwork(SimulationClock(), Random(seed))
            net.createRandomTopology(6, connectionsPerPeer = 2)
            return net.allConnections.map { it.source.peerId to it.target.peerId }.toSet()
        }
        val links = randomLinks(42)
        assertEquals(links, randomLinks(42))
        // Every link has its reverse, and each of the six peers starts at least two links.
        assertTrue(links.all { (s, t) -> (t to s) in links })
        assertTrue((1..6).all { i -> links.count { it.first == "Random$i" } >= 2 })
    }

    @Test
    fun natScenarioPeersReachEachOtherOnlyThroughARelay() {
        val scenario = network.createNatScenario(publicCount = 2, natCount = 3, relayCount = 1)
        assertEquals(2 + 3 * 2, network.allConnections.size)
        val (nat1, nat2) = scenario.natPeers
        val relay = scenario.relayPeers.single()
        val other = scenario.publicPeers[1]

        // With the relay online, a NAT peer reaches the public peer and another NAT peer, and the
        // public peer reaches it.
        assertTrue(network.canCommunicate(nat1.peerId, other.peerId))
        assertTrue(network.canCommunicate(nat1.peerId, nat2.peerId))
        assertTrue(network.canCommunicate(other.peerId, nat1.peerId))

        // Taking the relay offline cuts only NAT to NAT and public to NAT; NAT to public still
        // works.
        relay.isOnline = false
        assertFalse(network.canCommunicate(nat1.peerId, nat2.peerId))
        assertFalse(network.canCommunicate(other.peerId, nat1.peerId))
        assertTrue(network.canCommunicate(nat1.peerId, other.peerId))
        assertEquals(4, network.getStats().onlinePeers)
    }

    @Test
    fun reachabilityFollowsTheNatType() {
        val open = network.createPeer("Open")
        val full = network.createPeer("Full", natType = NatType.FULL_CONE)
        val restricted = network.createPeer("Restricted", natType = NatType.RESTRICTED_CONE)
        val portRestricted = network.createPeer("PortRestricted", natType = NatType.PORT_RESTRICTED)
        val symmetric = network.createPeer("Symmetric", natType = NatType.SYMMETRIC)

        // Before any contact, an open peer cannot reach any NAT type, while every NAT type can
        // reach it.
        for (target in listOf(full, restricted, portRestricted, symmetric)) {
            assertFalse(network.canCommunicate("Open", target.peerId), target.peerId)
            assertTrue(network.canCommunicate(target.peerId, "Open"), target.peerId)
        }

        // Full, Restricted and PortRestricted record contact with Symmetric, and Symmetric with
        // Open.
        full.recordContact("Symmetric")
        restricted.recordContact("Symmetric")
        portRestricted.recordContact("Symmetric")
        symmetric.recordContact("Open")
        // A full cone with any recorded contact accepts Open; the restricted kinds accept only the
        // peer they contacted, so Open fails and Symmetric succeeds.
        assertTrue(network.canCommunicate("Open", "Full"))
        assertFalse(network.canCommunicate("Open", "Restricted"))
        assertFalse(network.canCommunicate("Open", "PortRestricted"))
        assertTrue(network.canCommunicate("Symmetric", "Restricted"))
        assertTrue(network.canCommunicate("Symmetric", "PortRestricted"))
        // A symmetric NAT stays unreachable even from the peer it contacted, in line with
        // requiresRelay.
        assertFalse(network.canCommunicate("Open", "Symmetric"))
        assertTrue(NatType.SYMMETRIC.requiresRelay() && !NatType.SYMMETRIC.allowsDirectAfterOutbound())

        // An offline target or an unknown peer id yields false.
        open.isOnline = false
        assertFalse(network.canCommunicate("Symmetric", "Open"))
        assertFalse(network.canCommunicate("Open", "Nobody"))
    }

    @Test
    fun partitionsCutCrossTrafficUntilHealed() {
        val (p1, p2, p3, p4) = network.createFullMesh(4)
        network.partition(setOf("Mesh1", "Mesh2"), setOf("Mesh3", "Mesh4"))
        assertFalse(network.canCommunicate("Mesh1", "Mesh3"))
        assertTrue(network.canCommunicate("Mesh1", "Mesh2"))
        // Only links inside a group stay open: 2 directed links in each group, 4 in all.
        assertEquals(4, network.getStats().openConnections)
        assertEquals(2, network.getStats().partitionCount)
        val across = network.allConnections.first { it.source === p1 && it.target === p3 }
        // A send across the cut fails with IOException, while one within a group succeeds.
        assertIs<IOException>(failureOf(across.send(ByteArray(1))))
        assertTrue(network.allConnections.first { it.source === p1 && it.target === p2 }.sendAndWait(ByteArray(1)))

        network.healAllPartitions()
        assertTrue(network.canCommunicate("Mesh1", "Mesh3"))
        // Healing reopens all 12 mesh links, and the earlier cut connection works again.
        assertEquals(12, network.getStats().openConnections)
        assertTrue(across.sendAndWait(ByteArray(1)))

        // A peer in neither group keeps its links, even with no relay to use.
        p4.isOnline = false
        network.partition(setOf("Mesh1"), setOf("Mesh2"))
        assertTrue(network.canCommunicate("Mesh1", "Mesh3"))
    }

    @Test
    fun lossyAndOfflinePeersFailTheirSends() {
        val lossy = network.createPeer("Lossy", packetLossRate = 1.0)
        val b = network.createPeer("B")
        val connection = network.connect(lossy, b)
        // A loss rate of 1.0 fails every send with PacketLossException.
        assertIs<PacketLossException>(failureOf(connection.send(ByteArray(10))))
        b.isOnline = false
        assertIs<IOException>(failureOf(network.connect(b, lossy).send(ByteArray(10))))
        val stats = network.getStats()
        // Of the two failed sends only one counts as sent, and none as received.
        assertEquals(1, stats.totalMessagesSent)
        assertEquals(0, stats.totalMessagesReceived)
    }

    @Test
    fun clockRunsTasksInTimeThenSchedulingOrder() {
        val ran = mutableListOf<String>()
        // Tasks are queued out of time order; the clock must run them by time and, at equal times,
        // in scheduling order.
        clock.scheduleAt(20) { ran += "b@${clock.currentTimeMillis()}" }
        // The task at 10 schedules another 5 ms later, at 15, which must still run within the same
        // advance.
        clock.scheduleAt(10) { ran += "a@${clock.currentTimeMillis()}"; clock.scheduleAfter(5) { ran += "nested@${clock.currentTimeMillis()}" } }
        clock.scheduleAt(20) { ran += "c" }
        val cancelled = clock.schedule(12) { ran += "cancelled" }
        clock.unschedule(cancelled)
        clock.scheduleAt(100) { ran += "late" }

        // Advancing 50 ms runs everything due by 50 except the unscheduled task at 12, leaving
        // only the task at 100.
        clock.advanceTime(50)
        assertEquals(listOf("a@10", "nested@15", "b@20", "c"), ran)
        assertEquals(50, clock.currentTimeMillis())
        assertEquals(1, clock.pendingTaskCount())

        // The remaining task is 50 ms away, so a 49 ms limit throws without moving the clock; the
        // unlimited call then runs it and returns the 50 ms it advanced.
        assertFailsWith<IllegalStateException> { clock.advanceUntilIdle(maxDurationMs = 49) }
        assertEquals(50, clock.advanceUntilIdle())
        assertEquals("late", ran.last())
        assertTrue(clock.isIdle())

        // A cancelled far task neither moves the clock nor trips the limit.
        clock.unschedule(clock.schedule(10_000) { ran += "far" })
        assertEquals(0, clock.advanceUntilIdle(maxDurationMs = 10))
        assertEquals(100, clock.currentTimeMillis())
    }

    @Test
    fun simulatedPeersSpendVirtualTime() {
        val peer = network.createPeer("P", latencyMs = 40)
        val friend = network.createPeer("F")
        val gone = network.createPeer("G").apply { isOnline = false }
        peer.addKnownPeer(friend)
        peer.addKnownPeer(gone)

        // A 40 ms latency fits a 40 ms timeout: the ping spends 40 ms of virtual time and stamps
        // lastSeenTimestamp with the clock's time.
        assertTrue(peer.ping(timeoutMs = 40))
        assertEquals(40, clock.currentTimeMillis())
        assertEquals(40, peer.lastSeenTimestamp)
        // A 39 ms timeout fails and spends no time, leaving the clock at 40.
        assertFalse(peer.ping(timeoutMs = 39))
        assertEquals(40, clock.currentTimeMillis())

        // Discovery leaves out the offline known peer G.
        assertEquals(listOf("F"), peer.discoverPeers(5).map { it.peerId })
        val intro = peer.requestIntroduction("F")!!
        assertEquals("/p2p/P/p2p-circuit/p2p/F", intro.circuitAddress)
        // An introduction expires 300,000 ms after the current virtual time; none is given for the
        // offline peer.
        assertEquals(clock.currentTimeMillis() + 300_000, intro.expiresAt)
        assertEquals(null, peer.requestIntroduction("G"))

        // Once the pinging peer itself is offline, even a long timeout fails and discovery finds
        // nothing.
        peer.isOnline = false
        assertFalse(peer.ping(timeoutMs = 1_000))
        assertTrue(peer.discoverPeers(5).isEmpty())
    }

    @Test
    fun delayersComposeInVirtualTime() {
        // NO_DELAY completes at once, whatever the size; a constant of 0 returns that same
        // instance.
        assertEquals(0, completionTime(MessageDelayer.NO_DELAY.delay(1_000)))
        assertSame(MessageDelayer.NO_DELAY, MessageDelayer.constant(clock, 0))
        assertEquals(20, completionTime(MessageDelayer.constant(clock, 20).delay(0)))

        val bandwidth = BandwidthDelayer(Bandwidth.mbps(1), clock)
        // At 1 Mbps, 125,000 bytes is 1,000,000 bits, so 1,000 ms after the clock's 20.
        assertEquals(20 + 1_000, completionTime(bandwidth.delay(125_000)))
        // 124 bytes takes under 1 ms at 1 Mbps, so it completes at the same instant, adding
        // nothing.
        assertEquals(20 + 1_000, completionTime(bandwidth.delay(124)))
        // With 50 ms of latency added, the same 1,000 ms transfer finishes 1,050 ms after 1,020.
        assertEquals(1_020 + 1_050, completionTime(bandwidth.withLatency(50).delay(125_000)))

        var now = clock.currentTimeMillis()
        // Chained delayers add up (10 + 20); parallel ones finish with the slower (20).
        assertEquals(now + 30, completionTime(MessageDelayer.chained(MessageDelayer.constant(clock, 10), MessageDelayer.constant(clock, 20)).delay(0)))
        now = clock.currentTimeMillis()
        assertEquals(now + 20, completionTime(MessageDelayer.parallel(MessageDelayer.constant(clock, 10), MessageDelayer.constant(clock, 20)).delay(0)))

        // Measures 50 zero-byte delays from one delayer, each from the time it started.
        fun delays(seed: Long, make: (Random) -> MessageDelayer): List<Long> {
            val delayer = make(Random(seed))
            return (1..50).map { val start = clock.currentTimeMillis(); completionTime(delayer.delay(0)) - start }
        }
        val randomized = delays(3) { MessageDelayer.randomized(clock, 5, 15, it) }
        assertTrue(randomized.all { it in 5..15 } && randomized.toSet().size > 1)
        assertEquals(randomized, delays(3) { MessageDelayer.randomized(clock, 5, 15, it) })
        val jittered = delays(4) { MessageDelayer.constant(clock, 50).withJitter(clock, 0L..20L, it) }
        // Jitter of 0..20 ms on top of 50 gives 50..70 ms, with more than one distinct value.
        assertTrue(jittered.all { it in 50..70 } && jittered.toSet().size > 1)

        val base = MessageDelayer.constant(clock, 10)
        // A loss rate of 0.0 returns the delayer unchanged, and 1.0 fails every delay.
        assertSame(base, base.withPacketLoss(0.0, Random(1)))
        assertIs<PacketLossException>(failureOf(base.withPacketLoss(1.0, Random(1)).delay(0)))
        val halfLossy = base.withPacketLoss(0.5, Random(11))
        // Loss is decided when delay() is called, since each future is checked before the clock
        // moves; with seed 11, about half of 200 must fail.
        val halfLost = (1..200).count { halfLossy.delay(0).isCompletedExceptionally }
        assertTrue(halfLost in 60..140, "$halfLost of 200 lost")
        // Drains the surviving delays the loop left pending.
        clock.advanceUntilIdle()

        val peer = network.createPeer("Jittery", latencyMs = 50, jitterMs = 10L..30L)
        val peerDelays = (1..20).map { val start = clock.currentTimeMillis(); completionTime(peer.createDelayer().delay(0)) - start }
        // The peer's delayer combines its 50 ms latency with 10..30 ms of jitter, giving 60..80
        // ms.
        assertTrue(peerDelays.all { it in 60..80 }, peerDelays.toString())
    }
}
