/*
 * Runs a real libp2p server host on loopback. Any RPC request gets a success with a null result,
 * and gossip goes to a UrlProtocol over an in-memory PeerRegistry driven by a simulated clock. A
 * second host opens raw streams to it and writes gossip frames. Each send uses a fresh stream.
 * Fire-and-forget messages get no reply, so the server's close shows up as an EOF, read as null.
 * The tests then check the registry and the server's query and peer-exchange replies. A peer is
 * offered only if its last recorded contact succeeded.
 */
package foundation.url.protocol

import foundation.url.protocol.Libp2pRpcProtocol.RpcRequest
import foundation.url.protocol.Libp2pRpcProtocol.RpcResponse
import foundation.url.protocol.simulation.SimulationClock
import io.libp2p.core.Host
import java.io.EOFException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.json.JSONObject

/** J7: gossip sent over /aicli-rpc/1.0.0 to a server host whose gossip handler is a UrlProtocol. */
class GossipOverTheWireTest {

    /**
     * Time moves only when a test advances it, which keeps the order of success and failure
     * observations exact.
     */
    private val clock = SimulationClock(initialTimeMs = 1_000_000)
    /**
     * LAN discovery is off, so the registry holds only what these tests send or add.
     */
    private val registryOwner = UrlProtocol(PeerRegistry.inMemory(clock), lanDiscoveryConfig = LanDiscoveryConfig(enabled = false))
    private val registry = registryOwner.peerRegistry
    private val server: Host = Libp2pHostFactory.createServerHost(
        listOf("/ip4/127.0.0.1/tcp/0"),
        object : RpcRequestHandler {
            // This answer is never exercised here, because every frame the tests write is gossip.
            override suspend fun handleRequest(request: RpcRequest, effectHandler: EffectPropagator) =
                RpcResponse.success(request.id, null)
        },
        gossipHandler = registryOwner,
        // Direct contact is what makes a peer "active" for service queries and peer exchange.
        onDirectPeerContact = { registry.observationLog.recordSuccess(it) },
    ).also { it.start().get(10, TimeUnit.SECONDS) }
    /**
     * The client host has no handlers of its own. It only opens outbound streams to the server.
     */
    private val client: Host = Libp2pHostFactory.createHost(listOf("/ip4/127.0.0.1/tcp/0")).also { it.start().get(10, TimeUnit.SECONDS) }
    /**
     * The client's own id and addresses are the provider of every announcement, so the registry
     * entries point back at a live host.
     */
    private val clientId = client.peerId.toBase58()
    private val clientAddrs = client.listenAddresses().map { it.toString() }

    @AfterTest
    fun stop() {
        try {
            client.stop().get(10, TimeUnit.SECONDS)
            server.stop().get(10, TimeUnit.SECONDS)
        } finally {
            registryOwner.close()
        }
    }

    /**
     * Each call opens a new stream to the server's first listen address and waits up to 10 s for
     * its controller.
     */
    private fun openController(): Libp2pRpcController =
        client.newStream<Libp2pRpcController>(listOf(Libp2pRpcProtocol.PROTOCOL_ID), server.peerId, server.listenAddresses().first())
            .controller.get(10, TimeUnit.SECONDS)

    /**
     * The read runs on a pool thread, so a silent server fails the test after 10 s instead of
     * blocking. An EOF surfaces as an ExecutionException caused by EOFException.
     */
    private fun readWithin(controller: Libp2pRpcController): JSONObject =
        CompletableFuture.supplyAsync { Libp2pRpcProtocol.readMessage(controller.input) }.get(10, TimeUnit.SECONDS)

    /** Sends [messages] on one stream and returns the server's reply, or null when it closed the stream without one. */
    private fun send(vararg messages: JSONObject): JSONObject? {
        val controller = openController()
        try {
            messages.forEach { Libp2pRpcProtocol.writeMessage(controller.output, it) }
            return try {
                readWithin(controller)
            } catch (e: java.util.concurrent.ExecutionException) {
                // Only an EOF means "no reply". Any other failure is rethrown.
                if (e.cause is EOFException) null else throw e
            }
        } finally {
            // The stream is closed on every path, so no stream is reused across sends.
            controller.close()
        }
    }

    private fun announce(service: String) = GossipProtocol.ServiceAnnouncement(
        GossipProtocol.nextMessageId(), "url://$service/", service, clientId, clientAddrs).toJson()

    /**
     * The !! fails the test if the server closes the stream without answering the query.
     */
    private fun query(service: String) =
        GossipProtocol.ServiceQueryResponse.fromJson(send(GossipProtocol.ServiceQuery("q-$service", service).toJson())!!)

    @Test
    fun announcementsWithdrawalsQueriesAndPeerExchangeReachTheRegistry() {
        // An announcement gets no reply. Its effect shows only as the service listed against the
        // client's peer entry.
        assertEquals(null, send(announce("svc")))
        assertEquals(listOf("svc"), registry.getPeer(clientId)?.advertisedServices)
        val found = query("svc")
        assertEquals("q-svc", found.id)
        assertEquals(listOf(clientId), found.services.map { it.providerPeerId })
        assertEquals(clientAddrs, found.services.single().providerMultiaddresses)

        // A withdrawal empties the peer's service list but keeps the peer itself.
        assertEquals(null, send(GossipProtocol.ServiceWithdrawal(GossipProtocol.nextMessageId(), "url://svc/", "svc", clientId).toJson()))
        assertEquals(emptyList(), registry.getPeer(clientId)?.advertisedServices)
        // A later announcement of another service must not bring the withdrawn one back.
        send(announce("other"))
        assertEquals(listOf("other"), registry.getPeer(clientId)?.advertisedServices)
        assertEquals(emptyList(), query("svc").services)

        // peerIdFromSeed yields a fixed id for the seed. The announced peer is registered without
        // the server ever contacting it.
        val announced = UrlProtocol.peerIdFromSeed("gossip-announced")
        assertEquals(null, send(GossipProtocol.PeerAnnouncement(GossipProtocol.nextMessageId(), announced, listOf("/ip4/127.0.0.1/tcp/6"), listOf("desk")).toJson()))
        assertEquals(listOf("desk"), registry.getPeer(announced)?.advertisedServices)

        val offered = PeerInfo(UrlProtocol.peerIdFromSeed("gossip-offered"), listOf("/ip4/127.0.0.1/tcp/9"), listOf("offered"))
        // The reply keeps the request's id and has isRequest false.
        val reply = GossipProtocol.PeerExchange.fromJson(send(GossipProtocol.PeerExchange("px", listOf(offered), isRequest = true).toJson())!!)
        assertEquals("px", reply.id)
        assertEquals(false, reply.isRequest)
        // Only peers with a success and no later failure are offered back: the client, not the unverified newcomer.
        assertEquals(listOf(PeerInfo(clientId, clientAddrs, listOf("other"))), reply.peers)
        // The offered peer is stored with its services even though it is not offered back.
        assertEquals(listOf("offered"), registry.getPeer(offered.peerId)?.advertisedServices)
    }

    @Test
    fun aMalformedOrUnknownMessageIsDroppedAndTheStreamStillServed() {
        send(announce("svc"))
        val controller = openController()
        try {
            // The first frame has an unknown type and the second is a service_query with no
            // fields. Both are dropped, and the valid query after them is still answered on the
            // same stream.
            Libp2pRpcProtocol.writeMessage(controller.output, JSONObject().put("type", "no_such_type"))
            Libp2pRpcProtocol.writeMessage(controller.output, JSONObject().put("type", "service_query"))
            Libp2pRpcProtocol.writeMessage(controller.output, GossipProtocol.ServiceQuery("q", "svc").toJson())
            val reply = GossipProtocol.ServiceQueryResponse.fromJson(readWithin(controller))
            assertEquals(listOf(clientId), reply.services.map { it.providerPeerId })
            // A service query is one-shot: the server closes the stream after answering.
            val closed = assertFailsWith<java.util.concurrent.ExecutionException> { readWithin(controller) }
            assertTrue(closed.cause is EOFException)
        } finally {
            controller.close()
        }
    }

    @Test
    fun queriesOfferOnlyPeersWhoseLastContactSucceeded() {
        send(announce("svc"))
        // Both extra peers advertise svc. One has a success followed by a failure, the other has
        // no observation at all. Neither may appear in a query reply.
        val failed = UrlProtocol.peerIdFromSeed("gossip-failed")
        val silent = UrlProtocol.peerIdFromSeed("gossip-silent")
        registry.addPeer(Libp2pPeer.remote(failed, listOf("/ip4/127.0.0.1/tcp/8"), listOf("svc")))
        registry.addPeer(Libp2pPeer.remote(silent, listOf("/ip4/127.0.0.1/tcp/7"), listOf("svc")))
        registry.observationLog.recordSuccess(failed)
        // One millisecond is added so the failure is strictly later than the success and counts as
        // the last contact.
        clock.advanceTime(1)
        registry.observationLog.recordFailure(failed)
        assertEquals(listOf(clientId), query("svc").services.map { it.providerPeerId })
        // maxResults 0 gives an empty list even though the client still provides svc.
        val limited = GossipProtocol.ServiceQueryResponse.fromJson(send(GossipProtocol.ServiceQuery("q", "svc", maxResults = 0).toJson())!!)
        assertEquals(emptyList(), limited.services)
    }
}
