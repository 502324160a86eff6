/*
 * Tests relay discovery, relay selection strategies, a distance-vector routing table and
 * link-state next-hop computation. Tests that need real connections use RelayTest's Relay and Peer
 * helpers on loopback addresses. The others drive RelayDiscovery and RoutingTable directly, some
 * under a SimulationClock, so that timestamp ordering and staleness can be stepped in exact
 * milliseconds. The announce and relayInfo helpers build relay announcements and relay entries
 * with only the fields each case varies.
 */
package foundation.url.protocol

import foundation.url.protocol.RelayProtocol.DistanceVector
import foundation.url.protocol.RelayProtocol.DistanceVector.RoutingEntry
import foundation.url.protocol.RelayProtocol.RelayAnnouncement
import foundation.url.protocol.RelayTest.Companion.loopbackPeer
import foundation.url.protocol.RelayTest.Companion.waitUntil
import foundation.url.protocol.simulation.SimulationClock
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** J10: relay selection by RelayDiscovery, distance-vector routes and link-state next hops. */
class RelaySelectionAndRoutingTest {

    /**
     * Each call takes a new message ID. The timestamp defaults to the wall clock, and room is the
     * gap between current and max.
     */
    private fun announce(peerId: String, addresses: List<String>, current: Int = 0, max: Int = 10, timestamp: Long = System.currentTimeMillis()) =
        RelayAnnouncement(RelayProtocol.nextMessageId(), peerId, addresses, maxClients = max, currentClients = current, timestamp = timestamp)

    /**
     * maxClients is fixed at 10, so passing current = 10 makes a relay full. latency null means it
     * has not been measured yet.
     */
    private fun relayInfo(id: String, address: String, latency: Long?, current: Int = 0) =
        RelayInfo(id, listOf(address), maxClients = 10, currentClients = current, lastSeen = 0, latencyMs = latency)

    @Test
    fun gossipedRelaysAreTrackedAndTheFastestOneWithRoomIsChosen() {
        // LAN discovery is off, so only the gossiped announcements below add relays.
        val node = UrlProtocol(RelayConfig(enableRelay = true), LanDiscoveryConfig(enabled = false))
        try {
            val discovery = assertNotNull(node.getRelayDiscovery())
            RelayTest.Relay().use { live ->
                val deadPort = ServerSocket(0).use { it.localPort }
                val liveAddress = loopbackPeer(live.host).multiaddresses
                node.onRelayAnnouncement(announce(live.id, liveAddress))
                node.onRelayAnnouncement(announce("dead-relay", listOf("/ip4/127.0.0.1/tcp/$deadPort")))
                // currentClients equals maxClients here, so this relay has no room and is left out
                // of selection.
                node.onRelayAnnouncement(announce("full-relay", listOf("/ip4/127.0.0.1/tcp/$deadPort"), current = 5, max = 5))
                assertEquals(3, discovery.getRelayCount())
                // Handling an announcement also stores the relay's addresses in the node's peer
                // registry.
                assertEquals(liveAddress, node.peerRegistry.getPeer(live.id)?.multiaddresses)

                // Neither latency is known yet, so both relays with room are pinged; the dead one cannot answer.
                assertEquals(live.id, discovery.selectBestRelay()?.peerId)
                // Selection measured the live relay's latency. The dead relay's stays null because
                // its ping failed.
                assertNotNull(discovery.getRelay(live.id)?.latencyMs)
                assertNull(discovery.getRelay("dead-relay")?.latencyMs)

                // After the withdrawal, the dead relay is the only one left with room, so it is
                // chosen even with no measured latency.
                node.onRelayWithdrawal(RelayProtocol.RelayWithdrawal(RelayProtocol.nextMessageId(), live.id))
                assertFalse(discovery.isKnownRelay(live.id))
                assertEquals("dead-relay", discovery.selectBestRelay()?.peerId)
            }
        } finally {
            node.close()
        }
    }

    @Test
    fun selectionPrefersPublicRelaysWithRoomAndFollowsTheStrategy() {
        // The relay here only supplies a RelayService for the builder; each strategy gets its own
        // discovery built from it.
        RelayTest.Relay().use { relay ->
            fun discovery(strategy: RelaySelectionStrategy) = RelayDiscoveryBuilder()
                .relayService(relay.service).peerRegistry(PeerRegistry.inMemory()).selectionStrategy(strategy).build()
                .apply {
                    // The private address has the lowest latency, but selection sets it aside
                    // while a public relay with room exists.
                    addRelay(relayInfo("private-fast", "/ip4/192.168.1.2/tcp/4001", latency = 1))
                    addRelay(relayInfo("public-slow", "/ip4/203.0.113.1/tcp/4001", latency = 50))
                    addRelay(relayInfo("public-fast", "/dns4/relay.example/tcp/4001", latency = 20))
                    // latency is 1, but current = 10 equals the fixed maximum of 10, so this relay
                    // never qualifies.
                    addRelay(relayInfo("public-full", "/ip4/203.0.113.9/tcp/4001", latency = 1, current = 10))
                }

            val fastest = discovery(RelaySelectionStrategy.FASTEST)
            // Among public relays with room, the /dns4 one with 20 ms beats the one with 50 ms.
            assertEquals("public-fast", fastest.selectBestRelay()?.peerId)
            fastest.removeRelay("public-fast")
            fastest.removeRelay("public-slow")
            assertEquals("private-fast", fastest.selectBestRelay()?.peerId, "without a public relay with room, private ones are used")
            fastest.removeRelay("private-fast")
            assertNull(fastest.selectBestRelay())

            val roundRobin = discovery(RelaySelectionStrategy.ROUND_ROBIN)
            // Three picks alternate between the two public relays with room, so the first and
            // third picks match and the second differs.
            val picks = List(3) { roundRobin.selectBestRelay()?.peerId }
            assertEquals(setOf("public-slow", "public-fast"), picks.toSet())
            assertNotEquals(picks[0], picks[1])
            assertEquals(picks[0], picks[2])

            val random = discovery(RelaySelectionStrategy.RANDOM)
            // Random choice stays inside the same candidate set: public relays with room.
            repeat(10) { assertTrue(random.selectBestRelay()?.peerId in setOf("public-slow", "public-fast")) }
        }
    }

    @Test
    fun onlyNewerAnnouncementsReplaceARelayAndStaleRelaysArePruned() {
        RelayTest.Relay().use { relay ->
            val clock = SimulationClock(1_000_000)
            val registry = PeerRegistry.inMemory()
            val discovery = RelayDiscovery(relay.service, registry, clock = clock)

            // As the first announcement for r1, it is accepted even though its stamp is 1 s behind
            // the clock.
            discovery.onRelayAnnouncement(announce("r1", listOf("/ip4/203.0.113.1/tcp/1"), current = 1, timestamp = 999_000))
            assertEquals(1, discovery.getRelay("r1")?.currentClients)
            assertEquals(listOf("/ip4/203.0.113.1/tcp/1"), registry.getPeer("r1")?.multiaddresses)
            // 1_000_000 is newer than the previous stamp of 999_000, yet it is rejected. The bar
            // is therefore 1_000_000, the clock reading when r1 was recorded.
            discovery.onRelayAnnouncement(announce("r1", listOf("/ip4/203.0.113.1/tcp/1"), current = 7, timestamp = 1_000_000))
            assertEquals(1, discovery.getRelay("r1")?.currentClients, "an announcement no newer than the last one is ignored")
            clock.advanceTime(1_000)
            // The clock is at 1_001_000. A stamp of 1_000_500 is older than the clock but above
            // the bar of 1_000_000, so it is accepted.
            discovery.onRelayAnnouncement(announce("r1", listOf("/ip4/203.0.113.1/tcp/1"), current = 7, timestamp = 1_000_500))
            assertEquals(7, discovery.getRelay("r1")?.currentClients)

            // The clock moves to 1_061_000. r1, last updated at 1_001_000, is now exactly 60_000
            // ms old, and r2 is brand new.
            clock.advanceTime(60_000)
            discovery.onRelayAnnouncement(announce("r2", listOf("/ip4/203.0.113.2/tcp/1")))
            // An age equal to maxAgeMs is not stale. One millisecond more makes r1's age 60_001,
            // and it is pruned.
            assertEquals(0, discovery.pruneStaleRelays(maxAgeMs = 60_000))
            clock.advanceTime(1)
            assertEquals(1, discovery.pruneStaleRelays(maxAgeMs = 60_000))
            assertEquals(listOf("r2"), discovery.getAllRelays().map { it.peerId })
        }
    }

    @Test
    fun distanceVectorsTeachShortestRoutesWithinTheHopLimit() {
        val clock = SimulationClock(1_000)
        val table = RoutingTable("me", clock)
        // Two direct neighbours, each reachable in one hop.
        table.addNeighbor("a", null)
        table.addNeighbor("b", null)
        fun vector(from: String, vararg entries: RoutingEntry) = DistanceVector(from, entries.toList())

        // a reports d at distance 1, so the stored route has distance 2 via a. a's entry for "me"
        // is ignored because it is this node.
        table.processDistanceVector(vector("a", RoutingEntry("d", listOf("svc"), distance = 1, sequenceNumber = 5), RoutingEntry("me", distance = 1)))
        assertEquals("a", table.getNextHop("d"))
        assertEquals(2, table.getRoute("d")?.distance)
        assertNull(table.getRoute("me"))

        // b offers d at 2 + 1 = 3, which is longer than 2. The route is not switched, even though
        // b's sequence number 9 is above a's 5.
        table.processDistanceVector(vector("b", RoutingEntry("d", distance = 2, sequenceNumber = 9)))
        assertEquals("a", table.getNextHop("d"), "a longer route from another neighbour is ignored")
        // Distance 0 from b gives 1, which beats 2, so b becomes the next hop.
        table.processDistanceVector(vector("b", RoutingEntry("d", listOf("svc"), distance = 0, sequenceNumber = 9)))
        assertEquals("b", table.getNextHop("d"))
        // The update comes from the current next hop, so the longer distance 3 + 1 = 4 replaces
        // the old route instead of being compared against it.
        table.processDistanceVector(vector("b", RoutingEntry("d", listOf("svc"), distance = 3, sequenceNumber = 10)))
        assertEquals(4, table.getRoute("d")?.distance, "the current next hop may report a longer path")

        // 15 + 1 = 16 is kept, but 16 + 1 = 17 is dropped, so 16 is the farthest distance stored.
        table.processDistanceVector(vector("a", RoutingEntry("far", distance = 15), RoutingEntry("too-far", distance = 16)))
        assertEquals(16, table.getRoute("far")?.distance)
        assertNull(table.getRoute("too-far"))

        assertEquals("d", table.findBestRouteForService("svc")?.destination)
        // d was learned from b, so it is left out of the vector sent to b. sortedBy maps "me" to
        // "" so it sorts first.
        val toB = table.generateDistanceVector("b").entries.map { it.destination }
        assertEquals(listOf("me", "a", "far"), toB.sortedBy { if (it == "me") "" else it }, "routes learned from b are not sent back to it")

        // Removing b drops every route through it. d was only reachable via b by then, so the
        // "svc" lookup fails too.
        table.removeNeighbor("b")
        assertNull(table.getRoute("d"))
        assertNull(table.findBestRouteForService("svc"))

        // 300_001 ms pass with no updates, and even the direct route to a expires.
        clock.advanceTime(300_001)
        assertFalse(table.canRoute("a"))
        table.pruneStaleRoutes()
        assertTrue(table.getAllRoutes().isEmpty())
    }

    @Test
    fun linkStateAdvertisementsGiveTheCheapestNextHopOverLinksBothEndsReport() {
        RelayTest.Relay().use { relay ->
            RelayTest.Peer(relay.host).use { b ->
                RelayTest.Peer(relay.host).use { c ->
                    assertTrue(b.service.registerWithRelay(relay.id, emptyList(), RelayTest.echo))
                    // c answers every request with "via c", which shows which peer a forwarded
                    // request reached.
                    assertTrue(c.service.registerWithRelay(relay.id, emptyList()) { request ->
                        RelayProtocol.RelayResponse(request.requestId, c.id, request.sourcePeerId, java.util.Base64.getEncoder().encodeToString("via c".toByteArray()))
                    })
                    // The relay's table lists both peers once their registrations give it direct
                    // links.
                    waitUntil("links to both registered peers") { relay.service.linkStateNextHopTable().keys == setOf(b.id, c.id) }

                    val now = System.currentTimeMillis()
                    fun lsa(origin: String, seq: Long, vararg links: Pair<String, Long>, at: Long = now) =
                        LinkStateAdvertisement(origin, seq, links.map { LinkStateAdvertisement.Link(it.first, it.second) }, at)
                    // A sequence number well above the current time, so these advertisements are
                    // accepted over any earlier ones from b or c.
                    val seq = now + 500_000
                    assertTrue(relay.service.receiveLinkStateAdvertisement(lsa(b.id, seq, relay.id to 1L, "d" to 2L)))
                    assertTrue(relay.service.receiveLinkStateAdvertisement(lsa(c.id, seq, relay.id to 1L, "d" to 1L, "e" to 1L)))
                    // The end b reports for b–d is 2 and the end d reports is 5. For c–d both ends
                    // report 1, so the path through c is cheaper.
                    assertTrue(relay.service.receiveLinkStateAdvertisement(lsa("d", 1, b.id to 5L, c.id to 1L)))
                    // e does not report its link to c, so e is unreachable.
                    assertTrue(relay.service.receiveLinkStateAdvertisement(lsa("e", 1)))
                    // d is reached via c, at cost 1 + 1 against 1 + 5 via b. e is missing because
                    // no end reports its link to c.
                    assertEquals(mapOf(b.id to b.id, c.id to c.id, "d" to c.id), relay.service.linkStateNextHopTable())
                    // A request for d is forwarded to that next hop.
                    assertEquals("via c", String(b.service.sendViaRelay(relay.id, "d", "x".toByteArray())))
                    // Exactly one request was forwarded through c on its way to d.
                    assertEquals(mapOf(c.id to 1), relay.service.linkStateForwardingCountsByNextHop())

                    assertFalse(relay.service.receiveLinkStateAdvertisement(lsa("d", 1, b.id to 1L)), "same sequence number")
                    assertFalse(relay.service.receiveLinkStateAdvertisement(lsa("d", 2, b.id to 1L, at = now + 3_600_000)), "stamped in the future")
                    // A stamp an hour old is refused as expired; an hour ahead, as in the line
                    // above, is refused as in the future.
                    assertFalse(relay.service.receiveLinkStateAdvertisement(lsa("d", 2, b.id to 1L, at = now - 3_600_000)), "expired")
                    // A link costs the larger of the two ends' costs: d-b costs 2 now, d-c 10.
                    assertTrue(relay.service.receiveLinkStateAdvertisement(lsa("d", 2, b.id to 1L, c.id to 10L)))
                    // With the new costs, d–b is max(2, 1) = 2 and d–c is max(1, 10) = 10. The
                    // next hop for d moves to b.
                    assertEquals(b.id, relay.service.linkStateNextHopTable()["d"])

                    // The relay floods what it accepted on to its registered peers.
                    waitUntil("c to learn d through the relay") { c.service.linkStateNextHopTable()["d"] == relay.id }
                }
            }
        }
    }
}
