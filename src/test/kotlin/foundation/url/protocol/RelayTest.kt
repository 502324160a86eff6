/*
 * Runs end-to-end relay tests on loopback libp2p hosts, plus one test of relay stream framing on
 * an embedded channel. Relay creates a host with a deferred relay handler, then links its
 * RelayService to that handler and starts it. Peer creates a host whose in-memory registry knows
 * only the relay's loopback address, and records incoming gossip in a Gossip instance. Tests
 * register peers with the relay, send requests and gossip through it, and poll with waitUntil for
 * effects that arrive later on other threads. The companion helpers are also used by
 * RelaySelectionAndRoutingTest.
 */
package foundation.url.protocol

import foundation.url.protocol.RelayProtocol.RelayRequest
import foundation.url.protocol.RelayProtocol.RelayResponse
import io.libp2p.core.Host
import io.netty.buffer.Unpooled
import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.json.JSONObject

/** J9: a relay, a target registered with it and a sender that reaches the target through it. */
class RelayTest {

    /** Records the gossip a peer receives over its relay connection. */
    internal class Gossip : GossipHandler {
        /**
         * The handler callbacks append to these lists while the test thread reads them in
         * waitUntil, hence the copy-on-write lists.
         */
        val announcements = CopyOnWriteArrayList<GossipProtocol.ServiceAnnouncement>()
        val withdrawals = CopyOnWriteArrayList<GossipProtocol.ServiceWithdrawal>()
        val peers = CopyOnWriteArrayList<String>()
        override fun onServiceAnnouncement(announcement: GossipProtocol.ServiceAnnouncement) { announcements += announcement }
        override fun onServiceWithdrawal(withdrawal: GossipProtocol.ServiceWithdrawal) { withdrawals += withdrawal }
        /**
         * The peer answers service queries and peer-exchange requests with nothing.
         */
        override fun onServiceQuery(query: GossipProtocol.ServiceQuery): List<ServiceInfo> = emptyList()
        override fun onPeerExchangeRequest(): List<PeerInfo> = emptyList()
        /**
         * Only the IDs of received peers are recorded, in arrival order.
         */
        override fun onPeersReceived(peers: List<PeerInfo>) { this.peers += peers.map { it.peerId } }
        override fun onPeerAnnouncement(announcement: GossipProtocol.PeerAnnouncement) {}
    }

    /** A peer on 127.0.0.1 that knows [relay] by its loopback address. */
    internal class Peer(relay: Host, config: RelayConfig = RelayConfig(enableRelay = false)) : AutoCloseable {
        /**
         * Port 0 lets the system choose the listening port. Startup is awaited for up to 10 s
         * before the host is used.
         */
        val host: Host = Libp2pHostFactory.createHostWithDeferredRelay(listOf("/ip4/127.0.0.1/tcp/0"), DeferredRelayHandler())
            .also { it.start().get(10, TimeUnit.SECONDS) }
        val gossip = Gossip()
        /**
         * The registry is seeded with the relay's loopback entry, so the relay's ID can be
         * resolved to an address.
         */
        val service = RelayService(host, PeerRegistry.inMemory().apply { addPeer(loopbackPeer(relay)) }, config, gossip)
        val id: String get() = service.getPeerId()
        /**
         * The service is closed first, while its host is still running, and then the host is
         * stopped.
         */
        override fun close() {
            service.close()
            host.stop().get(10, TimeUnit.SECONDS)
        }
    }

    /** A relay started the way testing/RelayLeakOomReproChild starts it. */
    internal class Relay(config: RelayConfig = RelayConfig(enableRelay = true)) : AutoCloseable {
        private val deferred = DeferredRelayHandler()
        /**
         * The host is built before the service exists, so the relay handler is passed in unset and
         * linked later.
         */
        val host: Host = Libp2pHostFactory.createHostWithDeferredRelay(listOf("/ip4/127.0.0.1/tcp/0"), deferred)
            .also { it.start().get(10, TimeUnit.SECONDS) }
        /**
         * setRelayService must come after the service is built from the host, and start follows
         * once the handler can reach the service.
         */
        val service = RelayService(host, PeerRegistry.inMemory(), config).also {
            deferred.setRelayService(it)
            it.start()
        }
        val id: String get() = service.getPeerId()
        override fun close() {
            service.close()
            host.stop().get(10, TimeUnit.SECONDS)
        }
    }

    companion object {
        fun loopbackPeer(host: Host): Libp2pPeer {
            val port = Regex("/tcp/(\\d+)").find(host.listenAddresses().first().toString())!!.groupValues[1]
            return Libp2pPeer.remote(host.peerId.toBase58(), listOf("/ip4/127.0.0.1/tcp/$port"))
        }

        /**
         * The condition is polled every 20 ms. After 10 s, check throws IllegalStateException
         * naming what was awaited.
         */
        fun waitUntil(what: String, condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 10_000
            while (!condition()) {
                check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
                Thread.sleep(20)
            }
        }

        /** Answers with "<path>:" followed by the request bytes. */
        val echo: (RelayRequest) -> RelayResponse = { request ->
            val body = request.path.toByteArray() + ':'.code.toByte() + Base64.getDecoder().decode(request.payload)
            RelayResponse(request.requestId, request.targetPeerId, request.sourcePeerId, Base64.getEncoder().encodeToString(body))
        }

        fun announcement(provider: String, service: String) = GossipProtocol.ServiceAnnouncement(
            GossipProtocol.nextMessageId(), "url://$service/", service, provider, listOf("/ip4/127.0.0.1/tcp/1/p2p/$provider")
        )
    }

    @Test
    fun aSenderReachesATargetRegisteredWithTheUrlProtocolRelay() {
        // The relay is enabled and LAN discovery is off, so the sender and target reach the node
        // only through the loopback addresses given to Peer.
        val node = UrlProtocol(RelayConfig(enableRelay = true), LanDiscoveryConfig(enabled = false))
        try {
            node.startRelayService()
            val relay = assertNotNull(node.getRelayService())
            assertNotNull(node.getRelayDiscovery())
            // The relay service is created once and the same instance is returned on later calls.
            assertSame(relay, node.getRelayService())
            Peer(relay.host).use { target ->
                Peer(relay.host).use { sender ->
                    assertTrue(target.service.registerWithRelay(relay.getPeerId(), listOf("echo-svc"), echo))
                    assertEquals(setOf(target.id), relay.getRegisteredPeerIds())
                    // The relay records registered services in the node's registry on its own
                    // schedule, hence the wait.
                    waitUntil("the relay to record the target") { node.peerRegistry.getPeer(target.id)?.advertisedServices == listOf("echo-svc") }

                    assertContentEquals("/p:hi".toByteArray(), sender.service.sendViaRelay(relay.getPeerId(), target.id, "hi".toByteArray(), "/p"))
                    // The fixed seed makes the 300 KiB payload repeat from run to run.
                    val big = Random(9).nextBytes(300 * 1024)
                    assertContentEquals("/big:".toByteArray() + big, sender.service.sendViaRelay(relay.getPeerId(), target.id, big, "/big"))

                    assertTrue(sender.service.pingRelay(relay.getPeerId()) >= 1)

                    // Gossip a registered sender hands to the relay reaches the other registered peer.
                    assertTrue(sender.service.registerWithRelay(relay.getPeerId(), emptyList(), echo))
                    assertTrue(sender.service.sendGossipToRelay(announcement(sender.id, "news").toJson()))
                    waitUntil("gossip at the target") { target.gossip.announcements.any { it.serviceIdentifier == "news" } }
                    assertEquals(listOf("news"), node.peerRegistry.getPeer(sender.id)?.advertisedServices)
                    // The relay does not send the sender's own announcement back to it.
                    assertTrue(sender.gossip.announcements.isEmpty())

                    target.service.unregisterFromRelay()
                    assertFalse(target.service.isRegisteredWithRelay())
                    waitUntil("the target's registration to end") { target.id !in relay.getRegisteredPeerIds() }
                    // Once the target has unregistered, the relay reports it as "not reachable".
                    val e = assertFailsWith<RelayException> { sender.service.sendViaRelay(relay.getPeerId(), target.id, "hi".toByteArray()) }
                    assertContains(e.message!!, "not reachable")

                    // Closing the node stops its relay, and the sender sees its registration end.
                    // The finally block closes the node a second time.
                    node.close()
                    waitUntil("the sender to see the relay stop") { !sender.service.isRegisteredWithRelay() }
                }
            }
        } finally {
            node.close()
        }
    }

    @Test
    fun theRelayReachesItsRegisteredPeerOverTheRegistrationStreamAlsoInChunks() {
        Relay().use { relay ->
            Peer(relay.host).use { target ->
                assertTrue(target.service.registerWithRelay(relay.id, emptyList(), echo))
                val big = Random(3).nextBytes(200 * 1024)
                // The relay is the sender here and reaches its own registered peer over that
                // peer's registration stream, so the relay ID argument goes unused. A small
                // request afterwards checks that the stream still works after the large one.
                assertContentEquals("/d:".toByteArray() + big, relay.service.sendViaRelay("unknown-relay", target.id, big, "/d"))
                assertContentEquals("/d:ok".toByteArray(), relay.service.sendViaRelay("unknown-relay", target.id, "ok".toByteArray(), "/d"))
            }
        }
    }

    @Test
    fun requestsThatCannotBeAnsweredComeBackAsErrors() {
        Relay().use { relay ->
            Peer(relay.host).use { target ->
                Peer(relay.host).use { sender ->
                    assertTrue(target.service.registerWithRelay(relay.id, emptyList()) { throw IllegalStateException("boom") })
                    val failed = assertFailsWith<RelayException> { sender.service.sendViaRelay(relay.id, target.id, "x".toByteArray()) }
                    assertContains(failed.message!!, "boom")

                    val unknown = assertFailsWith<RelayException> { sender.service.sendViaRelay(relay.id, "nobody", "x".toByteArray()) }
                    assertContains(unknown.message!!, "not reachable")
                    // The sender's registry has no entry for this relay ID, so the call fails with
                    // IllegalArgumentException rather than a RelayException.
                    assertFailsWith<IllegalArgumentException> { sender.service.sendViaRelay("unknown-relay", target.id, "x".toByteArray()) }

                    // A request that arrives with no hops left is refused with a reply and a warning.
                    val address = loopbackPeer(relay.host).multiaddresses.first()
                    // A raw stream on the relay protocol bypasses RelayService, so a request can
                    // be sent with a hop limit the service would not produce.
                    val stream = sender.host.newStream<RelayMessageSender>(
                        listOf(RelayProtocol.PROTOCOL_ID), relay.host.peerId, io.libp2p.core.multiformats.Multiaddr(address)
                    ).controller.get(10, TimeUnit.SECONDS) as RelayStreamController
                    try {
                        stream.sendMessage(RelayRequest("hop-0", sender.id, target.id, "", hopLimit = 0).toJson())
                        val reply = RelayResponse.fromJson(assertNotNull(stream.readMessage(10, TimeUnit.SECONDS)))
                        assertEquals("hop-0", reply.requestId)
                        assertFalse(reply.success)
                        assertContains(reply.errorMessage!!, "exceeded hop limit")
                        // single() and the cast fail unless exactly one warning effect of this
                        // type was recorded.
                        val warning = relay.service.relayWarningEffectsSnapshot().single() as RelayRequestHopLimitExceededWarningEffect
                        assertEquals(listOf("hop-0", target.id, relay.id), listOf(warning.requestId, warning.targetPeerId, warning.localPeerId))
                    } finally {
                        stream.close()
                    }
                }
            }
        }
    }

    @Test
    fun registrationsAreRefusedWhenFullOrNotRelayingAndExpireWithoutKeepalives() {
        // A relay with relaying disabled refuses registration, and the peer does not count itself
        // as registered.
        Relay(RelayConfig(enableRelay = false)).use { notRelaying ->
            Peer(notRelaying.host).use { peer ->
                assertFalse(peer.service.registerWithRelay(notRelaying.id, emptyList(), echo))
                assertFalse(peer.service.isRegisteredWithRelay())
            }
        }
        // maxClients 2 and a 800 ms timeout. The observer's 250 ms keepalive stays within the
        // timeout, while the silent peer's 600_000 ms keepalive does not.
        Relay(RelayConfig(enableRelay = true, maxClients = 2, registrationTimeoutMs = 800)).use { relay ->
            Peer(relay.host, RelayConfig(enableRelay = false, keepaliveIntervalMs = 250)).use { observer ->
                Peer(relay.host, RelayConfig(enableRelay = false, keepaliveIntervalMs = 600_000)).use { silent ->
                    Peer(relay.host).use { third ->
                        assertTrue(observer.service.registerWithRelay(relay.id, emptyList(), echo))
                        assertTrue(silent.service.registerWithRelay(relay.id, listOf("svc-x"), echo))
                        // The first two peers fill both places, so the third is refused.
                        assertFalse(third.service.registerWithRelay(relay.id, emptyList(), echo), "the relay is full")

                        // The silent peer sends no keepalive, so its registration lapses and its service is withdrawn.
                        waitUntil("the withdrawal of svc-x") {
                            observer.gossip.withdrawals.any { it.providerPeerId == silent.id && it.serviceIdentifier == "svc-x" }
                        }
                        assertTrue(observer.id in relay.service.getRegisteredPeerIds(), "keepalives keep a registration")
                        // The silent peer notices its lost registration and registers again by itself.
                        waitUntil("the silent peer to register again") { silent.id in relay.service.getRegisteredPeerIds() }
                    }
                }
            }
        }
    }

    @Test
    fun peersThatRegisterLaterLearnThePeersAndTheServicesStillAnnounced() {
        // The provider announces first. The early peer registers after the relay has cached the
        // announcement, and the late peer registers after the withdrawal.
        Relay().use { relay ->
            Peer(relay.host).use { provider ->
                Peer(relay.host).use { early ->
                    Peer(relay.host).use { late ->
                        assertTrue(provider.service.registerWithRelay(relay.id, emptyList(), echo))
                        val news = announcement(provider.id, "news")
                        assertTrue(provider.service.sendGossipToRelay(news.toJson()))
                        waitUntil("the relay to cache the announcement") { "news" in relay.service.getCachedServiceAnnouncements() }

                        assertTrue(early.service.registerWithRelay(relay.id, emptyList(), echo))
                        waitUntil("the replay to the early peer") { early.gossip.announcements.any { it.serviceIdentifier == "news" } }
                        // The early peer's peer list holds only the provider, so the list does not
                        // include the receiving peer itself.
                        assertEquals(listOf(provider.id), early.gossip.peers)
                        waitUntil("the provider to hear of the early peer") { early.id in provider.gossip.peers }

                        // The withdrawal carries the same timestamp as the announcement.
                        val withdrawal = GossipProtocol.ServiceWithdrawal(GossipProtocol.nextMessageId(), "url://news/", "news", provider.id, news.timestamp)
                        assertTrue(provider.service.sendGossipToRelay(withdrawal.toJson()))
                        waitUntil("the withdrawal at the early peer") { early.gossip.withdrawals.any { it.serviceIdentifier == "news" } }
                        // An announcement no newer than the withdrawal does not bring the service back.
                        assertTrue(provider.service.sendGossipToRelay(news.toJson()))
                        waitUntil("the repeated announcement at the early peer") { early.gossip.announcements.size == 2 }
                        assertTrue(relay.service.getCachedServiceAnnouncements().isEmpty())

                        assertTrue(late.service.registerWithRelay(relay.id, emptyList(), echo))
                        waitUntil("the peer list at the late peer") { late.gossip.peers.toSet() == setOf(provider.id, early.id) }
                        // The late peer receives both peers but no announcements, because the
                        // cache is empty.
                        assertTrue(late.gossip.announcements.isEmpty())
                    }
                }
            }
        }
    }

    @Test
    fun aRelayStreamKeepsAFrameCutByTheDeadlineAndTheLastFrameBeforeTheEnd() {
        // The stream is embedded, so inbound bytes and the channel's end are driven directly from
        // the test.
        val stream = EmbeddedStream()
        val controller = RelayStreamController(stream)
        val body = JSONObject().put("type", "relay_pong").toString().toByteArray()
        // Each frame is a 4-byte big-endian length followed by the JSON body.
        val frame = ByteBuffer.allocate(4 + body.size).putInt(body.size).put(body).array()
        // Six bytes give the whole length header and two body bytes. The 50 ms read returns null
        // and the partial frame is kept.
        stream.channel.writeInbound(Unpooled.wrappedBuffer(frame, 0, 6))
        assertNull(controller.readMessage(50, TimeUnit.MILLISECONDS))
        // The remaining bytes complete the buffered frame, and it parses as a whole.
        stream.channel.writeInbound(Unpooled.wrappedBuffer(frame, 6, frame.size - 6))
        assertEquals("relay_pong", controller.readMessage(1, TimeUnit.SECONDS)?.getString("type"))

        // A full frame arrives just before the channel goes inactive.
        stream.channel.writeInbound(Unpooled.wrappedBuffer(frame))
        stream.channel.pipeline().fireChannelInactive()
        assertTrue(controller.isClosed)
        // After closing, the frame that was already buffered is still returned once, and the next
        // read returns null.
        assertEquals("relay_pong", controller.readMessage(1, TimeUnit.SECONDS)?.getString("type"))
        assertNull(controller.readMessage(1, TimeUnit.SECONDS))
        controller.close(100)
        // close(100) closes the underlying stream exactly once.
        assertEquals(1, stream.closeCalls)
    }
}
