package foundation.url.protocol

import foundation.url.protocol.Libp2pRpcProtocol.RpcResponse
import java.net.ServerSocket
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertContains

/** J4: UrlProtocol.sendServiceRpcRequest against a local TCP binding. */
class OneShotRpcTest {

    /**
     * Binds to port 0 so the OS picks an unused port, reads the port, and releases it for bind to
     * use.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    private fun protocol() = UrlProtocol(lanDiscoveryConfig = LanDiscoveryConfig(enabled = false))

    @Test
    fun sendServiceRpcRequestReturnsTheResultAsAMap() {
        val port = freePort()
        val url = "url://localhost.tcp:$port/rpc"
        protocol().use { protocol ->
            protocol.bind(url) { request, _ ->
                when (request.method) {
                    "sum" -> RpcResponse.success(request.id, mapOf("sum" to (request.params["a"] as Int) + (request.params["b"] as Int)))
                    "answer" -> RpcResponse.success(request.id, 42)
                    "nothing" -> RpcResponse.success(request.id, null)
                    else -> RpcResponse.error(request.id, "UNKNOWN_METHOD", "no ${request.method}")
                }
            }.use {
                // A Map result is returned as is. The plain result 42 comes back wrapped under
                // "result", and a null result becomes an empty map.
                assertEquals(mapOf<String, Any>("sum" to 5), protocol.sendServiceRpcRequest(url, "sum", mapOf("a" to 2, "b" to 3)))
                assertEquals(mapOf<String, Any>("result" to 42), protocol.sendServiceRpcRequest(url, "answer", emptyMap()))
                assertEquals(emptyMap(), protocol.sendServiceRpcRequest(url, "nothing", emptyMap()))
                val e = assertFailsWith<UrlProtocolException> { protocol.sendServiceRpcRequest(url, "missing", emptyMap()) }
                // The error code from the response appears in brackets in the exception message.
                assertContains(e.message!!, "[UNKNOWN_METHOD]")
            }
        }
    }

    @Test
    fun aStreamClosedErrorIsRetriedOnceOnAFreshConnection() {
        val port = freePort()
        val url = "url://localhost.tcp:$port/"
        val calls = Collections.synchronizedList(mutableListOf<Pair<String, String>>())
        protocol().use { protocol ->
            protocol.bind(url) { request, effects ->
                val connectionId = (effects as ServiceClientConnection).connectionId
                calls += request.method to connectionId
                // A handler whose own downstream stream was closed reports "Stream closed".
                if (request.method == "down" || calls.count { it.first == "flaky" } == 1) {
                    throw IllegalStateException("Stream closed")
                }
                RpcResponse.success(request.id, mapOf("ok" to true))
            }.use {
                assertEquals(mapOf<String, Any>("ok" to true), protocol.sendServiceRpcRequest(url, "flaky", emptyMap()))
                assertEquals(2, calls.size)
                // Two different connection IDs show that the retry did not reuse the connection
                // that failed.
                assertEquals(2, calls.map { it.second }.distinct().size, "the retry goes over a new connection")

                calls.clear()
                assertFailsWith<UrlProtocolException> { protocol.sendServiceRpcRequest(url, "down", emptyMap()) }
                // "down" fails on the retry too, and the error is then raised, not retried again.
                assertEquals(2, calls.size, "exactly one retry")
            }
        }
    }

    @Test
    fun aCachedStreamDroppedByARestartedServerIsReplaced() {
        val port = freePort()
        val url = "url://localhost.tcp:$port/"
        protocol().use { protocol ->
            val handler: suspend (Libp2pRpcProtocol.RpcRequest, EffectPropagator) -> RpcResponse =
                { request, _ -> RpcResponse.success(request.id, mapOf("n" to request.params["n"])) }
            // use closes the first binding. The second bind on the same URL serves a new
            // connection, and the call still succeeds after the first server is gone.
            protocol.bind(url, handler).use {
                assertEquals(mapOf<String, Any>("n" to 1), protocol.sendServiceRpcRequest(url, "get", mapOf("n" to 1)))
            }
            protocol.bind(url, handler).use {
                assertEquals(mapOf<String, Any>("n" to 2), protocol.sendServiceRpcRequest(url, "get", mapOf("n" to 2)))
            }
        }
    }
}
