package foundation.url.protocol

import foundation.url.protocol.Libp2pRpcProtocol.RpcRequest
import foundation.url.protocol.Libp2pRpcProtocol.RpcResponse
import io.libp2p.core.Host
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.json.JSONObject

/** J5: url:// RPC over libp2p between a server host and a UrlProtocol client on 127.0.0.1. */
class Libp2pRpcTest {

    /**
     * Shared by every test. "reverse" casts data to ByteArray, so it needs the bytes to arrive as
     * a ByteArray after transport. Unknown methods throw, and the client then sees INTERNAL_ERROR
     * with the message.
     */
    private val handler = object : RpcRequestHandler {
        override suspend fun handleRequest(request: RpcRequest, effectHandler: EffectPropagator): RpcResponse =
            when (request.method) {
                "echo" -> RpcResponse.success(request.id, mapOf("echo" to request.params["text"]))
                "reverse" -> RpcResponse.success(request.id, mapOf("reversed" to (request.params["data"] as ByteArray).reversedArray()))
                "ask" -> {
                    // The notification goes out before the request effect. The leaving-caller test
                    // depends on that order when it reads messages.
                    effectHandler.propagateNotificationEffect("note", JSONObject().put("n", 1))
                    // The exception is recorded before it is rethrown, so the test can observe how
                    // the unanswered effect ended.
                    val answer = try {
                        effectHandler.propagateRequestEffect("question", JSONObject().put("q", request.params["q"]))
                    } catch (e: Exception) {
                        unansweredEffect.complete(e)
                        throw e
                    }
                    // The cast exposes the caller's peer id, which the test compares with the
                    // client host's id.
                    RpcResponse.success(request.id, mapOf("answer" to answer, "caller" to (effectHandler as ServiceClientConnection).getRemotePeerId()))
                }
                else -> throw IllegalStateException("no ${request.method}")
            }
    }

    /**
     * A CompletableFuture completes only once, so only the first failed effect is kept.
     */
    private val unansweredEffect = CompletableFuture<Exception>()

    /**
     * A seed gives a deterministic key pair. With null, no key pair is passed to the factory. The
     * server is stopped in the finally block even if the block throws.
     */
    private fun <T> withServer(seed: String? = null, block: (Host) -> T): T {
        val server = Libp2pHostFactory.createServerHost(
            listOf("/ip4/127.0.0.1/tcp/0"), handler,
            keyPair = seed?.let { Libp2pHostFactory.generateKeyFromSeed(it) },
        )
        server.start().get(10, TimeUnit.SECONDS)
        try {
            return block(server)
        } finally {
            server.stop().get(10, TimeUnit.SECONDS)
        }
    }

    private fun addresses(host: Host) = host.listenAddresses().map { it.toString() }

    /**
     * The client gets only the peers passed in, with LAN discovery disabled.
     */
    private fun client(vararg peers: BootstrapPeer) =
        UrlProtocol(peers.toList(), lanDiscoveryConfig = LanDiscoveryConfig(enabled = false))

    /**
     * The port is released on return, so at that point nothing listens there.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    @Test
    fun openStreamReachesTheServerHandlerAndPingAndSeedIdsWork() {
        val seed = "libp2p-rpc-test-seed"
        withServer(seed) { server ->
            val serverId = server.peerId.toBase58()
            // Server and client derive the same id from the same seed.
            assertEquals(UrlProtocol.peerIdFromSeed(seed), serverId)
            client(Libp2pPeer.remote(serverId, addresses(server), listOf("svc"))).use { protocol ->
                val stream = protocol.openStream("url://svc/")
                assertEquals(serverId, stream.remotePeerId)
                val echo = stream.sendRequest(RpcRequest("1", "echo", mapOf("text" to "hi")))
                assertEquals(mapOf("echo" to "hi"), echo.result)
                // Bytes on /aicli-rpc/1.0.0 travel inline as base64 and come back as bytes.
                val reversed = stream.sendRequest(RpcRequest("2", "reverse", mapOf("data" to byteArrayOf(1, 2, 3))))
                assertContentEquals(byteArrayOf(3, 2, 1), (reversed.result as Map<*, *>)["reversed"] as ByteArray)
                // No branch handles "boom", so the handler throws.
                val failed = stream.sendRequest(RpcRequest("3", "boom"))
                assertEquals("INTERNAL_ERROR", failed.error?.code)
                assertContains(failed.error!!.message, "no boom")

                // pingPeerDirect returns a latency on success and null on failure. A success also
                // marks the peer directly reachable.
                val latency = assertNotNull(protocol.pingPeerDirect(serverId))
                assertTrue(latency >= 0)
                assertTrue(protocol.peerRegistry.isDirectlyReachable(serverId))
            }
        }
    }

    @Test
    fun attachmentsGoAsBinaryFramesOverVersion110() {
        withServer { server ->
            val clientHost = Libp2pHostFactory.createHost(listOf("/ip4/127.0.0.1/tcp/0"))
            clientHost.start().get(10, TimeUnit.SECONDS)
            try {
                // The protocol list is pinned to PROTOCOL_ID_V11, and the assertion checks that
                // this is what was negotiated.
                val controller = clientHost.newStream<Libp2pRpcController>(
                    listOf(Libp2pRpcProtocol.PROTOCOL_ID_V11), server.peerId, server.listenAddresses().first(),
                ).controller.get(10, TimeUnit.SECONDS)
                assertEquals(Libp2pRpcProtocol.PROTOCOL_ID_V11, controller.negotiatedProtocolId)
                // Wraps the raw controller directly, with no UrlProtocol.
                val stream = Libp2pRpcStream(controller, server.peerId.toBase58(), "svc")
                try {
                    // it.toByte() wraps every 256 bytes, so the reversed array differs from the
                    // original and a wrong order is caught.
                    val big = ByteArray(300_000) { it.toByte() }
                    // A plain frame, then two with attachments, so the decoder keeps its framing across messages.
                    assertEquals(mapOf("echo" to "a"), stream.sendRequest(RpcRequest("1", "echo", mapOf("text" to "a"))).result)
                    repeat(2) { i ->
                        val response = stream.sendRequest(RpcRequest("b$i", "reverse", mapOf("data" to big)))
                        assertContentEquals(big.reversedArray(), (response.result as Map<*, *>)["reversed"] as ByteArray)
                    }
                } finally {
                    stream.close()
                }
            } finally {
                clientHost.stop().get(10, TimeUnit.SECONDS)
            }
        }
    }

    @Test
    fun openStreamSkipsAdvertisersThatDoNotAnswerAndFailsWhenNoneCan() {
        // Three advertisers, and only the server answers as itself.
        withServer { server ->
            val serverId = server.peerId.toBase58()
            val impostorId = UrlProtocol.peerIdFromSeed("not-the-server")
            client(
                Libp2pPeer.remote(serverId, addresses(server), listOf("svc"), lastSeenTimestamp = 1_000),
                // Claims the server's address under another id: the answering peer is not the one dialed.
                Libp2pPeer.remote(impostorId, addresses(server), listOf("impostor")),
                // The most recently seen advertiser of "svc" no longer listens.
                Libp2pPeer.remote(UrlProtocol.peerIdFromSeed("gone"), listOf("/ip4/127.0.0.1/tcp/${freePort()}"), listOf("gone", "svc"), lastSeenTimestamp = 2_000),
            ).use { protocol ->
                assertEquals(serverId, protocol.openStream("url://svc/").remotePeerId)
                assertContains(assertFailsWith<UrlProtocolException> { protocol.openStream("url://other/") }.message!!, "No peer found for service 'other'")
                // The impostor's address answers with the server's id, so connecting under the
                // impostor's id fails.
                assertContains(assertFailsWith<UrlProtocolException> { protocol.openStream("url://impostor/") }.message!!, "Failed to connect to peer '$impostorId'")
                assertFailsWith<UrlProtocolException> { protocol.openStream("url://gone/") }
                // Pinging an id with the wrong address, a gone peer or an unknown id returns null
                // rather than throwing.
                assertNull(protocol.pingPeerDirect(impostorId))
                assertNull(protocol.pingPeerDirect(UrlProtocol.peerIdFromSeed("gone")))
                assertNull(protocol.pingPeerDirect(UrlProtocol.peerIdFromSeed("unknown")))
            }
        }
    }

    @Test
    fun requestEffectsAreAnsweredByTheCallerAndFailWhenItGoesAway() {
        withServer { server ->
            val clientHost = Libp2pHostFactory.createHost(listOf("/ip4/127.0.0.1/tcp/0"))
            clientHost.start().get(10, TimeUnit.SECONDS)
            // Opens a fresh stream on the 1.0.0 protocol each time it is called.
            fun controller() = clientHost.newStream<Libp2pRpcController>(
                listOf(Libp2pRpcProtocol.PROTOCOL_ID), server.peerId, server.listenAddresses().first(),
            ).controller.get(10, TimeUnit.SECONDS)
            try {
                val notes = CompletableFuture<String>()
                // Answers a request effect with "type:q" and completes notes with the type of the
                // first notification.
                val effects = object : RemoteEffectHandler {
                    override fun handleRequestEffect(effectType: String, effectData: JSONObject): Any? =
                        "$effectType:${effectData.getString("q")}"
                    override fun handleNotificationEffect(effectType: String, effectData: JSONObject) {
                        notes.complete(effectType)
                    }
                }
                val answering = controller()
                // Speaks the RPC framing over the raw stream and routes effects to the handler
                // above.
                StreamRemotePtyConnection(answering.input, answering.output, effects).use { connection ->
                    val response = connection.sendRequest("ask", mapOf("q" to "why"))
                    // The answer comes from the effect handler. The caller id shows the server saw
                    // the client host's peer id.
                    assertEquals(mapOf("answer" to "question:why", "caller" to clientHost.peerId.toBase58()), response.result)
                    assertEquals("note", notes.get(10, TimeUnit.SECONDS))
                }

                // A caller that leaves before answering fails the waiting effect instead of hanging it.
                val leaving = controller()
                // The request is written by hand so the test controls when the caller goes away.
                Libp2pRpcProtocol.writeMessage(leaving.output, RpcRequest("1", "ask", mapOf("q" to "x")).toJson())
                // Reads messages until the request effect arrives, which means the server is now
                // waiting. The 10 s get keeps the loop from hanging the test.
                CompletableFuture.runAsync {
                    // The notification comes first, then the request effect the caller leaves unanswered.
                    while (!Libp2pRpcProtocol.readMessage(leaving.input).let { it.getString("type") == "effect_request" && !it.getBoolean("isNotification") }) Unit
                }.get(10, TimeUnit.SECONDS)
                // Closes without answering the effect.
                leaving.close()
                // The close either fails the effect or cancels the request; either way the handler does not hang.
                val ended = unansweredEffect.get(10, TimeUnit.SECONDS)
                assertTrue(ended is java.io.IOException || ended is java.util.concurrent.CancellationException, ended.toString())
            } finally {
                clientHost.stop().get(10, TimeUnit.SECONDS)
            }
        }
    }

    /**
     * Uses an embedded stream in place of a network connection.
     */
    @Test
    fun closingAStreamAfterItsPeerFailedStillClosesTheLibp2pStream() {
        val stream = EmbeddedStream()
        val rpc = Libp2pRpcStream(NettyStreamController(stream), "peer", "svc")
        // An exception fired in the pipeline stands in for a peer that failed.
        stream.channel.pipeline().fireExceptionCaught(java.io.IOException("connection reset"))
        // Waits for the reader to end before closing, so close runs on a stream already marked as
        // not open.
        RelayTest.waitUntil("the reader to end") { !rpc.isOpen }
        rpc.close()
        // close still reaches the underlying stream, exactly once.
        assertEquals(1, stream.closeCalls)
    }
}
