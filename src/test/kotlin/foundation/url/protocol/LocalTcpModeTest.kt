package foundation.url.protocol

import foundation.url.protocol.Libp2pRpcProtocol.RpcRequest
import foundation.url.protocol.Libp2pRpcProtocol.RpcResponse
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.assertContains

/** J2: local TCP mode through UrlProtocol.bind / openStream. */
class LocalTcpModeTest {

    /**
     * The socket is closed on return, so at that point nothing listens on the port.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /**
     * LAN discovery is off, so only local TCP mode is involved.
     */
    private fun protocol() = UrlProtocol(lanDiscoveryConfig = LanDiscoveryConfig(enabled = false))

    @Test
    fun boundHandlerAnswersOverTcpAndClosingTheBindingStopsTheServer() {
        val port = freePort()
        val url = "url://localhost.tcp:$port/"
        protocol().use { protocol ->
            val binding = protocol.bind(url) { request, _ ->
                if (request.method == "fail") throw IllegalStateException("boom")
                RpcResponse.success(request.id, mapOf("echo" to request.params["text"], "method" to request.method))
            }
            try {
                assertTrue(binding.isActive)
                // The identifier is host:port, without the scheme or the trailing slash.
                assertEquals("localhost.tcp:$port", binding.serviceIdentifier)
                val stream = protocol.openStream(url)
                val ok = stream.sendRequest(RpcRequest("r1", "say", mapOf("text" to "hi")))
                assertEquals("r1", ok.id)
                assertNull(ok.error)
                assertEquals(mapOf("echo" to "hi", "method" to "say"), ok.result)

                val failed = stream.sendRequest(RpcRequest("r2", "fail"))
                assertEquals("r2", failed.id)
                assertEquals("INTERNAL_ERROR", failed.error?.code)
                assertContains(failed.error!!.message, "boom")

                // Closing the binding stops the server and drops its connections.
                binding.close()
                assertFalse(binding.isActive)
                // The server dropped the connection: the open stream reports it closed.
                val afterStop = stream.sendRequest(RpcRequest("r3", "say"))
                assertEquals("INTERNAL_ERROR", afterStop.error?.code)
                // Nothing listens any more, so a new connection fails.
                assertFailsWith<UrlProtocolException> { protocol.openStream(url) }
            } finally {
                // close runs again after the explicit close above, so a second close must not
                // throw.
                binding.close()
            }
        }
    }

    @Test
    fun anAnswerIsKeptWhenThePeerClosesRightAfterIt() {
        // A minimal peer that reads one request, writes one answer and closes the socket at once.
        ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress()).use { server ->
            thread(isDaemon = true) {
                while (!server.isClosed) {
                    // accept throws once the server socket closes. runCatching turns that into
                    // null, and the loop ends.
                    val socket = runCatching { server.accept() }.getOrNull() ?: break
                    socket.use {
                        val request = RpcRequest.fromJson(Libp2pRpcProtocol.readMessageFrameFromStream(it.getInputStream()).json)
                        Libp2pRpcProtocol.writeMessage(it.getOutputStream(), RpcResponse.success(request.id, "answer").toJson())
                    }
                }
            }
            // Repeated 20 times because the peer's close races the client's read, and every call
            // must still get its answer.
            repeat(20) { i ->
                val response = TcpRpcStream.connect("127.0.0.1", server.localPort, "svc").use { it.sendRequest(RpcRequest("c$i", "ask")) }
                assertEquals("answer", response.result, "call $i: ${response.error}")
            }
        }
    }

    @Test
    fun closingAStreamThatThePeerEndedReleasesItsSocket() {
        ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress()).use { server ->
            val stream = TcpRpcStream.connect("127.0.0.1", server.localPort, "svc")
            // The accepted socket is the far end of the stream just connected.
            server.accept().use { peer ->
                peer.shutdownOutput()
                RelayTest.waitUntil("the reader to end") { !stream.isOpen }
                stream.close()
                // A read on a socket that was never closed would block. With the timeout it throws
                // after 5 s instead.
                peer.soTimeout = 5_000
                // -1 shows that close released the socket even though the reader had already
                // ended.
                assertEquals(-1, peer.getInputStream().read(), "the peer sees the connection end")
            }
        }
    }

    @Test
    fun bindWithEnvOverrideBindsTheUrlDomainWhenTheVariableIsUnset() {
        // Skipped when the variable is set in the test's own environment.
        org.junit.jupiter.api.Assumptions.assumeTrue(System.getenv(UrlProtocol.ENV_BIND_DOMAIN) == null)
        val port = freePort()
        protocol().use { protocol ->
            protocol.bindWithEnvOverride("url://localhost.tcp:$port/some/path") { request, _ ->
                RpcResponse.success(request.id, "pong")
            }.use { binding ->
                assertEquals("localhost.tcp:$port", binding.serviceIdentifier)
                val response = protocol.openStream("url://localhost.tcp:$port/").sendRequest(RpcRequest("e1", "ping"))
                assertEquals("pong", response.result)
            }
        }
    }

    @Test
    fun bindWithEnvOverrideBindsTheDomainOfUrlBindDomainWhenSet() {
        val port = freePort()
        // The child runs on the same JVM and class path as the tests.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val child = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), EnvOverrideChild::class.java.name)
            .redirectErrorStream(true)
            .apply { environment()[UrlProtocol.ENV_BIND_DOMAIN] = "localhost.tcp:$port" }
            .start()
        try {
            val reader = child.inputStream.bufferedReader()
            // Reads lines until BOUND appears. The identifier shows the child bound the variable's
            // domain, not some-service.
            assertEquals("BOUND localhost.tcp:$port", generateSequence { reader.readLine() }.first { it.startsWith("BOUND") })
            protocol().use { protocol ->
                val response = protocol.openStream("url://localhost.tcp:$port/").sendRequest(RpcRequest("e2", "ping"))
                assertEquals("pong from the child", response.result)
            }
        } finally {
            // The child sleeps, so it is killed, with up to 10 s to wait for it to exit.
            child.destroyForcibly().waitFor(10, TimeUnit.SECONDS)
        }
    }

    /** Binds `url://some-service/` through [UrlProtocol.bindWithEnvOverride], as a server started with URL_BIND_DOMAIN does. */
    object EnvOverrideChild {
        @JvmStatic
        fun main(args: Array<String>) {
            val protocol = UrlProtocol(lanDiscoveryConfig = LanDiscoveryConfig(enabled = false))
            // The URL passed in names some-service, but the variable's domain is what gets bound.
            val binding = protocol.bindWithEnvOverride("url://some-service/") { request, _ ->
                RpcResponse.success(request.id, "pong from the child")
            }
            println("BOUND ${binding.serviceIdentifier}")
            // Keeps the bound server alive until the parent kills the process.
            Thread.sleep(60_000)
        }
    }

    @Test
    fun badSchemeOrPortGivesUrlProtocolException() {
        // The handler is typed explicitly, so the same lambda fits bind and bindWithEnvOverride.
        val handler: suspend (RpcRequest, EffectPropagator) -> RpcResponse = { r, _ -> RpcResponse.success(r.id, null) }
        protocol().use { protocol ->
            assertFailsWith<UrlProtocolException> { protocol.bind("http://localhost.tcp:${freePort()}/", handler) }
            assertFailsWith<UrlProtocolException> { protocol.bindWithEnvOverride("tcp://localhost.tcp:1/", handler) }
            assertFailsWith<UrlProtocolException> { protocol.openStream("http://localhost.tcp:1/") }
            // Ports that do not fit an Int, or where nothing listens.
            assertFailsWith<UrlProtocolException> { protocol.openStream("url://localhost.tcp:99999999999/") }
            assertFailsWith<UrlProtocolException> { protocol.openStream("url://localhost.tcp:${freePort()}/") }
            // A port out of range or in use fails as TcpServer's ServerSocket throws it.
            assertFailsWith<IllegalArgumentException> { protocol.bind("url://localhost.tcp:70000/", handler) }
            ServerSocket(0).use { taken ->
                assertFailsWith<java.net.BindException> { protocol.bind("url://localhost.tcp:${taken.localPort}/", handler) }
            }
            // Only localhost.tcp:PORT can be bound.
            assertFailsWith<UrlProtocolException> { protocol.bind("url://some-service/", handler) }
        }
    }
}
