/*
 * Tests LanPeerDiscovery by handing beacon bytes straight to acceptUdpBeacon rather than receiving
 * them over UDP, with every address on 127.0.0.1. A FakeClock stands in for time, so a test moves
 * past backoff, freshness and dial-rate windows by adding to its `now`. Beacons are JSON objects
 * with a peerId and a multiaddresses array. Dials go either to a real libp2p server host or to a
 * closed port, where they fail. Dials finish asynchronously, so the tests call
 * awaitAcceptedBeaconsAtLeast or awaitNoPendingDials before they read diagnostics.
 */
package foundation.url.protocol

import community.kotlin.clocks.simple.Clock
import community.kotlin.clocks.simple.Scheduled
import io.libp2p.core.Host
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONArray
import org.json.JSONObject

/** J11: LAN discovery of a server host on 127.0.0.1 through beacons fed to acceptUdpBeacon. */
class LanDiscoveryTest {

    /**
     * Time changes only when a test assigns `now`. schedule throws, so any code path that
     * schedules through this clock fails the test.
     */
    private class FakeClock(var now: Long = 1_000_000) : Clock {
        override fun currentTimeMillis(): Long = now
        override fun schedule(atMillis: Long, callback: () -> Unit): Scheduled = error("not used")
    }

    /**
     * Default beacon source for feed, and the address the helper sockets bind to.
     */
    private val loopback: InetAddress = InetAddress.getByName("127.0.0.1")

    /**
     * With a null peerId the key is left out entirely, which tests the refusal of id-less beacons.
     * With no addresses the beacon carries an empty array.
     */
    private fun beacon(peerId: String?, vararg addresses: String): ByteArray =
        JSONObject().apply {
            if (peerId != null) put("peerId", peerId)
            put("multiaddresses", JSONArray(addresses.toList()))
        }.toString().toByteArray()

    /**
     * Passes the whole array length, so the whole payload is parsed. A null source is the case
     * with no sender address, in which addresses are kept as sent. The result is whether the
     * beacon was accepted.
     */
    private fun LanPeerDiscovery.feed(bytes: ByteArray, source: InetAddress? = loopback) = acceptUdpBeacon(bytes, bytes.size, source)

    /**
     * tcp/0 binds an ephemeral port. The call blocks up to 10 s until the host has started.
     */
    private fun startedHost(): Host = Libp2pHostFactory.createHost(listOf("/ip4/127.0.0.1/tcp/0"))
        .also { it.start().get(10, TimeUnit.SECONDS) }

    /** A port on 127.0.0.1 where nothing listens, so dials to it are refused at once. */
    private fun closedPort(): Int = java.net.ServerSocket(0, 1, loopback).use { it.localPort }

    /**
     * Covers the full path: an accepted beacon, a dial, a peer exchange in both directions,
     * dropping own and malformed beacons, and the freshness window.
     */
    @Test
    fun aBeaconOfALoopbackServerLeadsToADialAndAPeerExchange() {
        // LAN discovery is off for this instance. It serves only as the server's gossip handler,
        // and its registry receives the peers the client offers.
        val gossip = UrlProtocol(lanDiscoveryConfig = LanDiscoveryConfig(enabled = false))
        val known = "known-peer"
        // Seeded on the server side with a recorded success. The client's registry is expected to
        // receive this peer, with its address, through the exchange.
        gossip.peerRegistry.addPeer(Libp2pPeer.remote(known, listOf("/ip4/127.0.0.1/tcp/4001")), persist = false)
        gossip.peerRegistry.observationLog.recordSuccess(known)
        // Every RPC answers "ok"; only the gossip handler matters here.
        val server = Libp2pHostFactory.createServerHost(
            listenAddresses = listOf("/ip4/127.0.0.1/tcp/0"),
            requestHandler = object : RpcRequestHandler {
                override suspend fun handleRequest(request: Libp2pRpcProtocol.RpcRequest, effectHandler: EffectPropagator) =
                    Libp2pRpcProtocol.RpcResponse.success(request.id, "ok")
            },
            gossipHandler = gossip,
        )
        // The client host that LanPeerDiscovery dials from.
        val host = startedHost()
        val clock = FakeClock()
        val registry = PeerRegistry.inMemory(clock)
        // Thread-safe list, because warnings may arrive from discovery threads while the test
        // thread reads them.
        val warnings = CopyOnWriteArrayList<LanDiscoveryWarningEffect>()
        // Binds and closes at once to get an ephemeral UDP port number for discovery's listener.
        val udpPort = DatagramSocket(0, loopback).use { it.localPort }
        // The single peer the client offers in the exchange. The server is expected to add it to
        // the gossip registry.
        val me = PeerInfo(host.peerId.toBase58(), listOf("/ip4/127.0.0.1/tcp/1"), emptyList())
        // Limited to the loopback interface, with mDNS off, so only the beacons fed here drive
        // discovery.
        val discovery = LanPeerDiscovery(
            host, registry,
            LanDiscoveryConfig(interfaceAllowlist = setOf("lo"), udpPort = udpPort, mdnsEnabled = false),
            clock,
            localPeersForExchange = { listOf(me) },
            warningSink = { warnings += it },
        )
        try {
            // Both must be running before the first beacon is fed, or the dial has no listener to
            // reach.
            server.start().get(10, TimeUnit.SECONDS)
            discovery.start().get(10, TimeUnit.SECONDS)
            val serverId = server.peerId.toBase58()
            // The first listen address carries the port that was actually bound, not tcp/0.
            val serverAddress = server.listenAddresses().first().toString()

            // feed reports only acceptance. The dial and exchange run afterwards, so the test
            // waits first for the accepted count and then until no dial is pending.
            assertTrue(discovery.feed(beacon(serverId, serverAddress)))
            assertTrue(discovery.awaitAcceptedBeaconsAtLeast(1, 10, TimeUnit.SECONDS))
            assertTrue(discovery.awaitNoPendingDials(15, TimeUnit.SECONDS))

            // A successful dial marks the server reachable and stores the address from the beacon.
            assertTrue(registry.isDirectlyReachable(serverId))
            assertEquals(listOf(serverAddress), registry.getPeer(serverId)?.multiaddresses)
            assertEquals(listOf("/ip4/127.0.0.1/tcp/4001"), registry.getPeer(known)?.multiaddresses)
            assertTrue(gossip.peerRegistry.hasPeer(me.peerId), "the server took the peers offered in the exchange")

            // Own beacons (multicast loopback) are dropped; a malformed one is counted and warned about.
            assertFalse(discovery.feed(beacon(host.peerId.toBase58(), "/ip4/127.0.0.1/tcp/1")))
            assertFalse(discovery.feed("not json".toByteArray()))
            val diagnostics = discovery.diagnostics()
            // Comparing the whole snapshot pins every counter at once, so any extra accept, drop
            // or dial in the steps above makes it fail.
            assertEquals(LanDiscoveryDiagnostics(1, 1, 0, 1, 1, 1, 0), diagnostics)
            // single() also asserts that exactly one warning was raised so far: the one for the
            // malformed beacon.
            assertContains(warnings.single().message, "Failed to parse LAN discovery UDP beacon from 127.0.0.1")

            // A peer reached within the freshness window is not dialled again; after it, it is.
            assertTrue(discovery.feed(beacon(serverId, serverAddress)))
            // The beacon is accepted, but the count stays at 1 because the peer was reached within
            // the freshness window.
            assertEquals(1, discovery.diagnostics().dialAttempts)
            // The discovery config uses the default freshness, so the default instance gives the
            // same value. Adding 1 puts the clock just past the window.
            clock.now += LanDiscoveryConfig().verifiedPeerFreshnessMs + 1
            assertTrue(discovery.feed(beacon(serverId, serverAddress)))
            assertTrue(discovery.awaitNoPendingDials(15, TimeUnit.SECONDS))
            assertEquals(2, discovery.diagnostics().dialAttempts)
            // The second dial succeeded, and the registry stamped it with the fake clock's current
            // time.
            assertEquals(clock.now, registry.getLastDirectConnectionMs(serverId))
        } finally {
            // Discovery is closed before the hosts it dials through are stopped.
            discovery.close()
            host.stop().get(10, TimeUnit.SECONDS)
            server.stop().get(10, TimeUnit.SECONDS)
            gossip.close()
        }
    }

    /**
     * Backoff settings: 1000 ms at first, doubling up to 1500 ms. An entry is kept 500 ms past its
     * retry time, and the table holds one entry.
     */
    @Test
    fun failedDialsBackOffDoublingUpToTheCapAndExpiredBackoffIsForgotten() {
        val clock = FakeClock()
        val host = startedHost()
        val registry = PeerRegistry.inMemory(clock)
        val discovery = LanPeerDiscovery(
            host, registry,
            LanDiscoveryConfig(
                mdnsEnabled = false, initialFailureBackoffMs = 1_000, maxFailureBackoffMs = 1_500,
                peerBackoffExpiredRetentionMs = 500, peerBackoffMaxEntries = 1,
            ),
            clock,
        )
        // Seeded ids are deterministic, so the peer is the same on every run.
        val peer = UrlProtocol.peerIdFromSeed("lan-unreachable")
        // The dial is refused at once, so every attempt fails quickly.
        val unreachable = beacon(peer, "/ip4/127.0.0.1/tcp/${closedPort()}")
        // Advances the clock, feeds the beacon, waits for any dial to end and returns the
        // cumulative dial count.
        fun dialsAfter(advanceMs: Long, bytes: ByteArray = unreachable, source: InetAddress? = loopback): Long {
            clock.now += advanceMs
            assertTrue(discovery.feed(bytes, source))
            assertTrue(discovery.awaitNoPendingDials(10, TimeUnit.SECONDS))
            return discovery.diagnostics().dialAttempts
        }
        try {
            // A dial at t0 fails, so the next retry is allowed from t0+1000.
            assertEquals(1, dialsAfter(0))
            assertEquals(1, registry.observationLog.getSnapshot(peer)?.failCount)
            // At t0+999 the peer is still in backoff, so there is no dial.
            assertEquals(1, dialsAfter(999), "inside the first backoff")
            // At t0+1000 the retry is allowed. It fails, and the backoff doubles to 2000 but is
            // capped at 1500, so the next retry is at t0+2500.
            assertEquals(2, dialsAfter(1))
            assertEquals(2, dialsAfter(1_499), "the doubled backoff is capped at 1500 ms")
            // At t0+2500 the third dial fails. The backoff stays at the 1500 cap, so the next
            // retry is at t0+4000.
            assertEquals(3, dialsAfter(1))
            // Past the retry time plus the retention the entry is dropped, so the next failure starts at 1000 ms again.
            assertEquals(4, dialsAfter(2_001))
            // At t0+5501 the fifth dial happens. A retained 1500 ms backoff would have blocked it
            // until t0+6001.
            assertEquals(5, dialsAfter(1_000))
            // Each dial tried the beacon's single address once.
            assertEquals(5, discovery.diagnostics().attemptedAddresses)

            // Wildcard addresses are never dialled: the dial fails with no address attempted.
            val wildcard = beacon(UrlProtocol.peerIdFromSeed("lan-wildcard"), "/ip4/0.0.0.0/tcp/4001")
            assertEquals(6, dialsAfter(0, wildcard, source = null))
            assertEquals(5, discovery.diagnostics().attemptedAddresses)
            // After the wildcard peer's failure, the table still holds one entry because
            // peerBackoffMaxEntries is 1.
            assertEquals(1, discovery.diagnostics().peerBackoffEntries, "the table holds at most one entry")
            assertFalse(registry.isDirectlyReachable(peer))
        } finally {
            discovery.close()
            host.stop().get(10, TimeUnit.SECONDS)
        }
    }

    /**
     * The dial budget: dials per interval, plus two configs in which dialling is off.
     */
    @Test
    fun theDialBudgetLimitsDialsPerIntervalAndInFlight() {
        val clock = FakeClock()
        val host = startedHost()
        val port = closedPort()
        // Each instance gets a fresh registry and shares the started host and the fake clock.
        fun discovery(config: LanDiscoveryConfig) = LanPeerDiscovery(host, PeerRegistry.inMemory(clock), config, clock)
        // Both peers point to the same closed port, so their dials fail fast.
        val one = beacon(UrlProtocol.peerIdFromSeed("lan-one"), "/ip4/127.0.0.1/tcp/$port")
        val two = beacon(UrlProtocol.peerIdFromSeed("lan-two"), "/ip4/127.0.0.1/tcp/$port")
        try {
            // One dial is allowed per 60 s interval.
            discovery(LanDiscoveryConfig(mdnsEnabled = false, maxDialsPerInterval = 1, dialRateIntervalMs = 60_000)).use { limited ->
                assertTrue(limited.feed(one))
                assertTrue(limited.awaitNoPendingDials(10, TimeUnit.SECONDS))
                // The beacon is accepted, but the spent budget leaves the dial count at 1.
                assertTrue(limited.feed(two), "the peer is still accepted")
                assertEquals(1, limited.diagnostics().dialAttempts)
                // A whole interval passes. The second peer has never been dialled, so no backoff
                // blocks it.
                clock.now += 60_000
                assertTrue(limited.feed(two))
                assertTrue(limited.awaitNoPendingDials(10, TimeUnit.SECONDS))
                assertEquals(2, limited.diagnostics().dialAttempts, "a new interval brings a new budget")
            }
            // A zero per-interval budget or zero concurrent dials each turn dialling off. In both
            // cases every counter but the first stays 0.
            for (config in listOf(LanDiscoveryConfig(maxDialsPerInterval = 0), LanDiscoveryConfig(maxConcurrentDiscoveryDials = 0))) {
                discovery(config).use { off ->
                    assertTrue(off.feed(one))
                    assertEquals(LanDiscoveryDiagnostics(1, 0, 0, 0, 0, 0, 0), off.diagnostics())
                }
            }
        } finally {
            host.stop().get(10, TimeUnit.SECONDS)
        }
    }

    /**
     * Checks beacon validation and how beacon addresses are rewritten to the source address.
     */
    @Test
    fun beaconsAreCheckedAndTheirAddressesRewrittenToTheSourceFirst() {
        val host = startedHost()
        val registry = PeerRegistry.inMemory()
        // Dialling is off here, so none of the addresses below is dialled.
        val discovery = LanPeerDiscovery(host, registry, LanDiscoveryConfig(maxDialsPerInterval = 0, maxAddressesPerBeacon = 3))
        val peer = UrlProtocol.peerIdFromSeed("lan-rewritten")
        try {
            assertTrue(discovery.feed(beacon(peer, "/dns4/printer.local/tcp/7003", "/ip4/127.0.0.2/tcp/7001", "/ip4/127.0.0.3/tcp/7002")))
            assertEquals(
                listOf("/ip4/127.0.0.1/tcp/7001", "/ip4/127.0.0.1/tcp/7002", "/dns4/printer.local/tcp/7003"),
                registry.getPeer(peer)?.multiaddresses,
            )
            // With no source address, the ip4 address is stored exactly as sent.
            assertTrue(discovery.feed(beacon(UrlProtocol.peerIdFromSeed("lan-as-sent"), "/ip4/127.0.0.2/tcp/7001"), source = null))
            assertEquals(listOf("/ip4/127.0.0.2/tcp/7001"), registry.getPeer(UrlProtocol.peerIdFromSeed("lan-as-sent"))?.multiaddresses)

            // No peer id or no address: refused but not malformed.
            assertFalse(discovery.feed(beacon(null, "/ip4/127.0.0.2/tcp/1")))
            assertFalse(discovery.feed(beacon(UrlProtocol.peerIdFromSeed("lan-empty"))))
            assertNull(registry.getPeer(UrlProtocol.peerIdFromSeed("lan-empty")))
            // A bad peer id or multiaddr is malformed.
            assertFalse(discovery.feed(beacon("not-a-peer-id0", "/ip4/127.0.0.2/tcp/1")))
            // A udp multiaddr is counted as malformed, like the bad peer id.
            assertFalse(discovery.feed(beacon(peer, "/ip4/127.0.0.2/udp/1")))
            assertEquals(LanDiscoveryDiagnostics(2, 0, 0, 2, 2, 0, 0), discovery.diagnostics())

            // The disabled instance still starts. It refuses every beacon and registers nothing.
            val disabled = LanPeerDiscovery(host, registry, LanDiscoveryConfig(enabled = false))
            disabled.start().get(1, TimeUnit.SECONDS)
            assertFalse(disabled.feed(beacon(UrlProtocol.peerIdFromSeed("lan-off"), "/ip4/127.0.0.2/tcp/1")))
            assertNull(registry.getPeer(UrlProtocol.peerIdFromSeed("lan-off")))
            disabled.close()
        } finally {
            discovery.close()
            host.stop().get(10, TimeUnit.SECONDS)
        }
    }

    @Test
    fun cidrRulesMatchLeadingBitsPerFamilyAndRejectMalformedRanges() {
        fun ip(text: String) = InetAddress.getByName(text)
        assertTrue(cidrContains("192.168.0.0/23", ip("192.168.1.200")))
        assertFalse(cidrContains("192.168.0.0/23", ip("192.168.2.1")))
        assertTrue(cidrContains("10.0.0.0/13", ip("10.7.255.255")))
        assertFalse(cidrContains("10.0.0.0/13", ip("10.8.0.0")))
        assertTrue(cidrContains("0.0.0.0/0", ip("203.0.113.9")))
        assertTrue(cidrContains("127.0.0.1/32", ip("127.0.0.1")))
        assertFalse(cidrContains("127.0.0.1/32", ip("127.0.0.2")))
        assertTrue(cidrContains("fe80::/10", ip("febf::1")))
        assertFalse(cidrContains("fe80::/10", ip("fec0::1")))
        assertFalse(cidrContains("::/0", ip("127.0.0.1")), "families never match each other")

        // The ranges are checked when the config is built. A missing prefix, a non-numeric prefix,
        // over 32 bits for IPv4, over 128 bits for IPv6 and a negative prefix all throw.
        for (bad in listOf("10.0.0.0", "10.0.0.0/x", "10.0.0.0/33", "::1/129", "10.0.0.0/-1")) {
            assertFailsWith<IllegalArgumentException>(bad) { LanDiscoveryConfig(addressCidrsDenylist = setOf(bad)) }
        }
        // A valid allowlist that mixes both families builds without throwing.
        LanDiscoveryConfig(addressCidrsAllowlist = setOf("::1/128", "127.0.0.0/8"))
    }
}
