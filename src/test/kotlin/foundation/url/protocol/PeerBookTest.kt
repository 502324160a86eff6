/*
 * Tests the peer book. Covers peers and observation counts that UrlProtocol stores in a directory
 * and reloads, and pruning of stale peers that fail a ping. Also covers JSON export and import,
 * merging when a known peer is added again, discovery and router choice through bootstrap peers,
 * eviction when the registry is full, and scoring-based pruning with a backoff, timed by a
 * SimulationClock.
 */
package foundation.url.protocol

import foundation.url.protocol.simulation.SimulationClock
import java.nio.file.Files
import okio.Path
import okio.Path.Companion.toOkioPath
import org.json.JSONArray
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class PeerBookTest {
    /**
     * Each test instance gets a fresh directory, which removeTempDir deletes after the test.
     */
    private val tempDir = Files.createTempDirectory("peer-book-test")
    private val dir: Path = tempDir.toOkioPath()

    @AfterTest
    fun removeTempDir() {
        tempDir.toFile().deleteRecursively()
    }

    private fun protocol() = UrlProtocol(peersDirectory = dir, lanDiscoveryConfig = LanDiscoveryConfig(enabled = false))

    /**
     * IDs get a "Qm" prefix and one loopback address. A ping latency of 0 makes these test peers
     * answer pings immediately.
     */
    private fun peer(id: String, services: List<String> = emptyList(), lastSeen: Long = System.currentTimeMillis()) =
        TestPeer("Qm$id", listOf("/ip4/127.0.0.1/tcp/4001/p2p/Qm$id"), services, lastSeen).apply { setPingLatencyMs(0) }

    @Test
    fun peersAndObservationsSurviveARestart() {
        val first = protocol()
        try {
            first.addBootstrapPeer(peer("A", listOf("svc.a"), lastSeen = 1_000))
            first.addBootstrapPeers(listOf(peer("B"), peer("C", listOf("svc.c"))))
            // One recorded success for QmA, which savePeers writes out along with the peers.
            first.peerRegistry.observationLog.recordSuccess("QmA")
            first.savePeers()
        } finally {
            // The first protocol is closed before the second one opens the same directory.
            first.close()
        }

        val second = protocol()
        try {
            val byId = second.getKnownPeers().associateBy { it.peerId }
            assertEquals(setOf("QmA", "QmB", "QmC"), byId.keys)
            val a = byId.getValue("QmA")
            assertEquals(listOf("/ip4/127.0.0.1/tcp/4001/p2p/QmA"), a.multiaddresses)
            assertEquals(listOf("svc.a"), a.advertisedServices)
            assertEquals(1_000, a.lastSeenTimestamp)
            assertEquals(listOf("QmC"), second.peerRegistry.findPeersForService("svc.c").map { it.peerId })
            // The observation count survives the reload: one success for QmA.
            assertEquals(1, second.peerRegistry.observationLog.getSnapshot("QmA")?.successCount)
        } finally {
            second.close()
        }
    }

    @Test
    fun pruneOfflinePeersRemovesOnlyStalePeersThatFailThePingThroughThisNodesHost() {
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 24 * 60 * 60 * 1000L
        val server = Libp2pHostFactory.createServerHost(listOf("/ip4/127.0.0.1/tcp/0"), object : RpcRequestHandler {
            override suspend fun handleRequest(request: Libp2pRpcProtocol.RpcRequest, effectHandler: EffectPropagator) =
                Libp2pRpcProtocol.RpcResponse.success(request.id, null)
        })
        server.start().get(10, java.util.concurrent.TimeUnit.SECONDS)
        // The port is taken and released at once, so the stale-off and fresh-off peers listed here
        // do not answer pings.
        val closedPort = "/ip4/127.0.0.1/tcp/${java.net.ServerSocket(0).use { it.localPort }}"
        val protocol = protocol()
        try {
            // The server was last seen 3 days ago and answers pings. stale-off was seen 2 days ago
            // and is down. fresh-off was seen just now and is down.
            protocol.addBootstrapPeers(listOf(
                Libp2pPeer.remote(server.peerId.toBase58(), server.listenAddresses().map { it.toString() }, lastSeenTimestamp = System.currentTimeMillis() - 3 * day),
                Libp2pPeer.remote(UrlProtocol.peerIdFromSeed("stale-off"), listOf(closedPort), lastSeenTimestamp = System.currentTimeMillis() - 2 * day),
                Libp2pPeer.remote(UrlProtocol.peerIdFromSeed("fresh-off"), listOf(closedPort)),
            ))
            // With a maxAge of one day, only the two older peers are pinged. The server answers
            // and stale-off does not, so one peer is removed and fresh-off is never tested.
            assertEquals(1, protocol.pruneOfflinePeers(maxAge = day, pingTimeout = 2000))
            assertEquals(setOf(server.peerId.toBase58(), UrlProtocol.peerIdFromSeed("fresh-off")), protocol.getKnownPeers().map { it.peerId }.toSet())
        } finally {
            protocol.close()
            server.stop().get(10, java.util.concurrent.TimeUnit.SECONDS)
        }
        // The pruned peer's file is gone, so it does not come back on restart.
        val reloaded = protocol()
        try {
            assertFalse(reloaded.peerRegistry.hasPeer(UrlProtocol.peerIdFromSeed("stale-off")))
            assertEquals(2, reloaded.getPeerCount())
        } finally {
            reloaded.close()
        }
    }

    @Test
    fun exportAndImportCarryPeersBetweenRegistries() {
        val source = PeerRegistry.inMemory()
        source.addPeers(listOf(peer("A", listOf("svc.a"), lastSeen = 5), peer("B")))
        val target = PeerRegistry.inMemory()
        // importFromString returns how many peers it took in, here both exported peers.
        assertEquals(2, target.importFromString(source.exportToString()))
        assertEquals(listOf("svc.a"), target.getPeer("QmA")?.advertisedServices)
        assertEquals(5, target.getPeer("QmA")?.lastSeenTimestamp)

        // A bare array is accepted too; an entry that is not a peer is skipped.
        val array = JSONArray().put(peer("C").toJson()).put(org.json.JSONObject().put("peerId", "QmBroken"))
        assertEquals(1, target.importFromString(array.toString()))
        assertTrue(target.hasPeer("QmC"))
        assertFalse(target.hasPeer("QmBroken"))

        // Text that is not JSON throws instead of importing nothing.
        assertFailsWith<org.json.JSONException> { target.importFromString("not json") }
    }

    @Test
    fun addingAKnownPeerMergesItsAddressesServicesAndLastSeen() {
        val registry = PeerRegistry.inMemory()
        // Fills the peer's address list to the maximum, so that adding one more must drop an
        // address.
        val oldAddresses = (1..PeerRegistry.MAX_MULTIADDRESSES_PER_PEER).map { "/ip4/127.0.0.1/tcp/$it" }
        registry.addPeer(TestPeer("QmX", oldAddresses, listOf("svc.old"), 100))
        // On re-adding, the new address goes first and the last old one is dropped. The services
        // are combined, and the larger lastSeen (100) is kept over 50.
        registry.addPeer(TestPeer("QmX", listOf("/ip4/127.0.0.1/tcp/9999"), listOf("svc.new"), 50))

        val merged = registry.getPeer("QmX")!!
        assertEquals(PeerRegistry.MAX_MULTIADDRESSES_PER_PEER, merged.multiaddresses.size)
        assertEquals("/ip4/127.0.0.1/tcp/9999", merged.multiaddresses.first())
        assertFalse(oldAddresses.last() in merged.multiaddresses)
        assertEquals(setOf("svc.old", "svc.new"), merged.advertisedServices.toSet())
        assertEquals(100, merged.lastSeenTimestamp)

        // replaceServices discards the old services, and the service index follows, so svc.old no
        // longer finds the peer.
        registry.addPeer(TestPeer("QmX", emptyList(), listOf("svc.only"), 0), replaceServices = true)
        assertEquals(listOf("svc.only"), registry.getPeer("QmX")!!.advertisedServices)
        assertTrue(registry.findPeersForService("svc.old").isEmpty())
        assertEquals(1, registry.findPeersForService("svc.only").size)
    }

    @Test
    fun discoveryAndRoutingGoThroughKnownPeers() {
        // A hub with three satellites. The third satellite is taken offline, so discovery can
        // reach only two of them.
        val (hub, satellites) = TestPeer.createStar(3)
        (listOf(hub) + satellites).forEach { it.setPingLatencyMs(0) }
        satellites[2].setOnline(false)
        val registry = PeerRegistry.withBootstrapPeers(listOf(hub))

        // The first pass adds the two reachable satellites through the hub. A second pass finds
        // nothing new.
        assertEquals(2, registry.discoverNewPeers())
        assertEquals(0, registry.discoverNewPeers())
        assertEquals(satellites[0].peerId, registry.findRouterForService("com.satellite.service1")?.peerId)

        // An advertiser that does not answer is skipped; with no other router there is none.
        satellites[0].failNextPing()
        assertEquals(satellites[0].peerId, registry.findRouterForService("com.satellite.service1")?.peerId, "falls back to canRoute")
        satellites[0].setOnline(false)
        assertNull(registry.findRouterForService("com.satellite.service1"))
        // A blank service name finds no router.
        assertNull(registry.findRouterForService(" "))
    }

    @Test
    fun aFullRegistryEvictsTheLowestScoredPeer() {
        // Starting the clock 30 days in keeps the timestamps positive when days are subtracted
        // below.
        val clock = SimulationClock(initialTimeMs = 30L * 24 * 60 * 60 * 1000)
        val registry = PeerRegistry.inMemory(clock)
        val now = clock.currentTimeMillis()
        // One peer last seen 2 days ago, then fresh peers until the registry holds
        // MAX_REGISTRY_PEERS.
        registry.addPeer(TestPeer("QmStale", emptyList(), initialLastSeen = now - 2 * 24 * 60 * 60 * 1000L))
        for (i in 1 until PeerRegistry.MAX_REGISTRY_PEERS) {
            registry.addPeer(TestPeer("QmFresh$i", emptyList(), initialLastSeen = now))
        }
        assertEquals(PeerRegistry.MAX_REGISTRY_PEERS, registry.size)

        // Adding one more peer to the full registry keeps the size at the limit. QmStale is
        // evicted, and the newcomer is kept even though it was seen 3 days ago.
        registry.addPeer(TestPeer("QmNewcomer", emptyList(), initialLastSeen = now - 3 * 24 * 60 * 60 * 1000L))
        assertEquals(PeerRegistry.MAX_REGISTRY_PEERS, registry.size)
        assertFalse(registry.hasPeer("QmStale"))
        assertTrue(registry.hasPeer("QmNewcomer"))
    }

    @Test
    fun pruneWithScoringBacksOffAndDropsAnEphemeralFailingPeer() {
        val clock = SimulationClock(initialTimeMs = 1_000_000)
        val registry = PeerRegistry.inMemory(clock)
        val down = peer("Down").apply { setOnline(false) }
        registry.addPeer(down)

        // The first pass pings the down peer and keeps it. The second pass, at the same clock
        // time, does not ping again.
        assertEquals(0, registry.pruneWithScoring(pingTimeout = 100))
        assertEquals(0, registry.pruneWithScoring(pingTimeout = 100))
        assertEquals(1, down.getPingCount(), "second pass falls within the 10-minute backoff")

        // At exactly 10 minutes the peer is pinged a second time and still kept. Twenty minutes
        // later it is dropped, and its observation record goes with it.
        clock.advanceTime(10 * 60 * 1000L)
        assertEquals(0, registry.pruneWithScoring(pingTimeout = 100))
        assertEquals(2, down.getPingCount())
        clock.advanceTime(20 * 60 * 1000L)
        assertEquals(1, registry.pruneWithScoring(pingTimeout = 100))
        assertFalse(registry.hasPeer("QmDown"))
        assertNull(registry.observationLog.getSnapshot("QmDown"))
    }
}
