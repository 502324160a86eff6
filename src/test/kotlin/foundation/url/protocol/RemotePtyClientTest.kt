/*
 * Tests the remote PTY client, RemoteAiCliPty, over three transports. The first is a real TCP
 * service bound through UrlProtocol that answers PTY methods from a mock adapter. The second is a
 * scripted MockPtyConnection that records requests and injects error replies. The third is a raw
 * socket to a TcpServer that pushes effects in the middle of a call. Each test drives the client
 * through start, queries and close, then checks what reached the far side, how remote failures
 * surface, and that close releases the transport.
 */
package foundation.url.protocol

import foundation.url.protocol.Libp2pRpcProtocol.RpcRequest
import foundation.url.protocol.Libp2pRpcProtocol.RpcResponse
import foundation.url.protocol.testing.MockAiCliPtyAdapter
import foundation.url.protocol.testing.MockPtyConnection
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** J16: RemoteAiCliPty over RpcStreamConnection / StreamRemotePtyConnection / MockPtyConnection. */
class RemotePtyClientTest {

    /**
     * Binds port 0 so the OS picks an unused port, closes the probe socket, and returns that port
     * number for the test to bind.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /**
     * LAN discovery is disabled, so the instance reaches peers only through the URLs a test binds
     * or opens; each test closes it with use.
     */
    private fun protocol() = UrlProtocol(lanDiscoveryConfig = LanDiscoveryConfig(enabled = false))

    /**
     * Flattens a quota status into maps, strings and numbers, with the window enum sent by name,
     * so it can travel as an RPC result; the check at 75 proves the client rebuilds an equal
     * object from it.
     */
    private fun RemoteAiCliQuotaStatus.toWire(): Map<String, Any?> = mapOf(
        "supported" to supported,
        "metrics" to metrics.map {
            // Each metric becomes one map with the same field names, in list order.
            mapOf(
                "id" to it.id, "displayName" to it.displayName, "window" to it.window.name, "model" to it.model,
                "unit" to it.unit, "totalQuantity" to it.totalQuantity, "usedQuantity" to it.usedQuantity,
                "remainingQuantity" to it.remainingQuantity, "resetsAtEpochMillis" to it.resetsAtEpochMillis,
                "resetsDescription" to it.resetsDescription,
            )
        },
        "fetchedAtEpochMillis" to fetchedAtEpochMillis, "rawText" to rawText, "errorMessage" to errorMessage,
    )

    /** Plays the remote PTY service: answers the PTY methods from a MockAiCliPtyAdapter. */
    private fun ptyService(adapter: AiCliPtyAdapter, calls: MutableList<String>): suspend (RpcRequest, EffectPropagator) -> RpcResponse =
        { request, _ ->
            calls += "${request.method}@${request.params["_service"]}"
            val p = request.params
            fun int(key: String) = (p[key] as Number).toInt()
            fun ok(value: Any? = null) = RpcResponse.success(request.id, value)
            when (request.method) {
                "start" -> { adapter.start(int("columns"), int("rows")); ok() }
                "sendString" -> { adapter.sendString(p["s"] as String); ok() }
                "renderScreen" -> ok(adapter.renderScreen(int("columns"), int("rows")))
                "getStatus" -> ok(adapter.status.name)
                "quotaStatus" -> ok(adapter.quotaStatus().toWire())
                "close" -> { adapter.close(); ok() }
                else -> RpcResponse.error(request.id, "UNKNOWN_METHOD", "PTY has no method ${request.method}")
            }
        }

    /**
     * End to end over TCP: every client call must arrive as one RPC tagged with the service name,
     * and an unanswered method must come back as a typed exception.
     */
    @Test
    fun remotePtyCallsBecomeRpcsToATcpService() {
        val adapter = MockAiCliPtyAdapter()
        // The adapter is set to BUSY so getStatus shows the enum crossing the wire by name and
        // mapping back to the remote status type.
        adapter._status = ExecutionStatus.BUSY
        // The handler appends here while the test reads the list, so the list is synchronized.
        val calls = Collections.synchronizedList(mutableListOf<String>())
        val port = freePort()
        val url = "url://localhost.tcp:$port/"
        protocol().use { protocol ->
            protocol.bind(url, ptyService(adapter, calls)).use {
                val stream = protocol.openStream(url)
                // The connection stamps "pty-service" into each request's _service param, which
                // the handler records as method@service.
                val pty = RemoteAiCliPty(RpcStreamConnection(stream, "pty-service"))
                pty.start(100, 40)
                assertTrue(adapter.started)
                assertEquals(100 to 40, adapter.columns to adapter.rows)
                pty.sendString("echo hi")
                assertEquals("echo hi", adapter.lastSentString)
                // The mock adapter renders "Mock screen <columns>x<rows>", so 80 and 24 must reach
                // it unchanged.
                assertEquals("Mock screen 80x24", pty.renderScreen(80, 24))
                assertEquals(RemoteAiCliExecutionStatus.BUSY, pty.getStatus())
                assertEquals(adapter.quotaStatus(), pty.quotaStatus())

                // The service has no resize branch and answers UNKNOWN_METHOD; the client raises
                // that as RemoteAiCliPtyException with the same code, and the call is still
                // logged.
                val error = assertFailsWith<RemoteAiCliPtyException> { pty.resize(10, 10) }
                assertEquals("UNKNOWN_METHOD", error.code)

                // Close is forwarded to the adapter and also closes the stream; any later call
                // fails locally with IllegalStateException and sends nothing, so "late" never
                // shows up in the call log.
                pty.close()
                assertFalse(adapter.isAlive)
                assertFalse(stream.isOpen)
                assertFailsWith<IllegalStateException> { pty.sendString("late") }
                // Exactly one entry per client call, in call order, and nothing after close.
                assertEquals(
                    listOf("start", "sendString", "renderScreen", "getStatus", "quotaStatus", "resize", "close").map { "$it@pty-service" },
                    calls.toList(),
                )
            }
        }
    }

    /**
     * With no network, checks the exact params each call sends, callback wiring, error mapping,
     * fallbacks, and that close is idempotent.
     */
    @Test
    fun clientOverMockConnectionRecordsCallsAndMapsRemoteErrors() {
        val connection = MockPtyConnection()
        val pty = RemoteAiCliPty(connection)
        pty.start(80, 24)
        pty.sendString("ls")
        // With no scripted reply, the mock's answer gives an empty screen.
        assertEquals("", pty.renderScreen(80, 24))
        // Columns and rows are recorded as Ints and the string under key "s", one entry per call
        // in order.
        assertEquals(
            listOf(
                "start" to mapOf<String, Any?>("columns" to 80, "rows" to 24),
                "sendString" to mapOf<String, Any?>("s" to "ls"),
                "renderScreen" to mapOf<String, Any?>("columns" to 80, "rows" to 24),
            ),
            connection.requestHistory,
        )

        var invalidations = 0
        // The callback is installed on the connection, so triggerInvalidation reaches it once;
        // passing null at 112 clears the connection's callback too.
        pty.setOnInvalidation { invalidations++ }
        connection.triggerInvalidation()
        assertEquals(1, invalidations)
        pty.setOnInvalidation(null)
        assertNull(connection.invalidationCallback)

        // Every following request gets this BUSY error until it is reset to null at 125.
        connection.nextResponse = RpcResponse.error("x", "BUSY", "still working")
        // Command methods throw; the exception keeps the remote code and formats its message as
        // "[code] message".
        val error = assertFailsWith<RemoteAiCliPtyException> { pty.sendEnter() }
        assertEquals("BUSY", error.code)
        assertEquals("[BUSY] still working", error.message)
        // Query methods fall back instead of throwing.
        val quota = pty.quotaStatus()
        // quotaStatus reports unsupported and carries the remote message in errorMessage, while
        // commandPreview falls back to "[remote]".
        assertFalse(quota.supported)
        assertTrue(quota.errorMessage!!.contains("still working"))
        assertEquals("[remote]", pty.commandPreview())

        // The error is cleared so close gets a normal reply.
        connection.nextResponse = null
        pty.close()
        // A second close sends no new request: the history holds a single close.
        pty.close()
        assertTrue(connection.closed)
        assertEquals(1, connection.requestHistory.count { it.first == "close" })
    }

    /**
     * Effects the server pushes during a call reach the client's handler in send order, and the
     * request effect's answer is written back on the same socket.
     */
    @Test
    fun streamConnectionAnswersEffectRequestsThroughItsEffectHandler() {
        val effects = Collections.synchronizedList(mutableListOf<String>())
        // Records each effect as text so the test can check both kind and order.
        val effectHandler = object : RemoteEffectHandler {
            override fun handleRequestEffect(effectType: String, effectData: JSONObject): Any? {
                effects += "request $effectType ${effectData.getString("q")}"
                return "yes"
            }
            override fun handleNotificationEffect(effectType: String, effectData: JSONObject) {
                effects += "notify $effectType ${effectData.getInt("n")}"
            }
        }
        val port = freePort()
        // Only during start, the server sends a notification and then a request effect before its
        // own reply; getStatus answers "IDLE" and every other method answers null.
        TcpServer(port) { request, propagator ->
            if (request.method == "start") {
                propagator.propagateNotificationEffect("bell", JSONObject().put("n", 1))
                propagator.propagateRequestEffect("confirm", JSONObject().put("q", "ok?"))
            }
            RpcResponse.success(request.id, if (request.method == "getStatus") "IDLE" else null)
        }.use { server ->
            server.start()
            val socket = Socket("127.0.0.1", port)
            // The client speaks directly over the socket's two streams, with no UrlProtocol in
            // between.
            val pty = RemoteAiCliPty(StreamRemotePtyConnection(socket.getInputStream(), socket.getOutputStream(), effectHandler))
            try {
                pty.start()
                // Both effects are handled, in order, before start returns.
                assertEquals(listOf("notify bell 1", "request confirm ok?"), effects.toList())
                // The server reads on past the effect response the client wrote back.
                assertEquals(RemoteAiCliExecutionStatus.IDLE, pty.getStatus())
            } finally {
                // Closing the client in finally also closes the socket, as checked at 163.
                pty.close()
            }
            assertTrue(socket.isClosed)
        }
    }
}
