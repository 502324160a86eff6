/*
 * Tests how a service's implementation JAR and class name reach clients through the bytecode
 * request method. UrlProtocol.bind with a JAR answers that method itself and passes every other
 * method to the handler. A TcpServer with ServiceRoutingHandler over a LocalServiceRegistry splits
 * "service/path" methods to the registered handler. It maps handler failures to error codes and
 * serves the JAR with digest-conditional replies. It refuses unknown or inactive services, and it
 * turns a backend's own jar/className answer into the bytecode wire format.
 */
package foundation.url.protocol

import foundation.url.protocol.Libp2pRpcProtocol.RpcRequest
import foundation.url.protocol.Libp2pRpcProtocol.RpcResponse
import foundation.url.protocol.sandbox.BytecodeFetchResult
import foundation.url.protocol.sandbox.BytecodeProtocol
import java.net.ServerSocket
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** J3: bytecode delivery through bind(url, handler, jar, className) and ServiceRoutingHandler on a TcpServer. */
class ServiceRoutingAndBytecodeTest {

    /**
     * Asks the OS for an unused port by binding port 0, then closes the probe socket.
     */
    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /**
     * Discovery is off; each test closes the instance through use.
     */
    private fun protocol() = UrlProtocol(lanDiscoveryConfig = LanDiscoveryConfig(enabled = false))

    /** A JAR larger than one 48 KiB streaming chunk, with bytes that need base64 padding. */
    private val jar = ByteArray(150_001) { (it * 31 + 7).toByte() }

    /**
     * Announcements go nowhere and report 0 recipients, so registrations never leave the process.
     */
    private val silentBroadcaster = object : ServiceBroadcaster {
        override fun broadcastAnnouncementAtTimestamp(
            serviceUrl: String, serviceIdentifier: String, providerPeerId: String,
            providerMultiaddresses: List<String>, stunAddresses: List<String>, turnServers: List<TurnServerInfo>,
            metadata: Map<String, String>, ttl: Int, timestamp: Long,
        ): Int = 0

        // Withdrawals are dropped as well.
        override fun broadcastWithdrawalAtTimestamp(serviceUrl: String, serviceIdentifier: String, providerPeerId: String, timestamp: Long) {}
    }

    private fun registration(id: String, handler: ServiceHandler) = ServiceRegistrationImpl(
        serviceUrl = "url://$id/", serviceIdentifier = id, localPeerId = "QmLocal", isLocalOnly = true,
        handler = handler, config = ServiceRegistrationConfig(), broadcaster = silentBroadcaster,
    )

    /**
     * Wraps BytecodeProtocol's request payload for the named service, with an optional cached
     * digest, under a fresh request id.
     */
    private fun bytecodeRequest(service: String, digest: String? = null) =
        RpcRequest(Libp2pRpcProtocol.nextRequestId(), BytecodeProtocol.METHOD_BYTECODE_REQUEST,
            mapOf("payload" to BytecodeProtocol.createRequest(service, null, digest)))

    /**
     * Checks that a bytecode request bypasses the handler while ordinary methods still reach it.
     */
    @Test
    fun bindWithImplementationJarServesTheJarAndPassesOtherMethodsToTheHandler() {
        val port = freePort()
        val url = "url://localhost.tcp:$port/"
        protocol().use { protocol ->
            protocol.bind(url, { request, _ -> RpcResponse.success(request.id, "handled ${request.method}") }, jar, "com.example.Impl").use {
                val stream = protocol.openStream(url)
                // A bytecode request with no params is answered from the bound JAR with the
                // request id echoed; the result is a string that parseResponse decodes back to the
                // exact bytes.
                val response = stream.sendRequest(RpcRequest("b1", BytecodeProtocol.METHOD_BYTECODE_REQUEST))
                assertEquals("b1", response.id)
                val bytecode = BytecodeProtocol.parseResponse(response.result as String)
                assertContentEquals(jar, bytecode.jarBytes)
                assertEquals("com.example.Impl", bytecode.implClassName)

                // Non-bytecode methods on the same stream still reach the handler.
                assertEquals("handled greet", stream.sendRequest(RpcRequest("b2", "greet")).result)
            }
        }
    }

    /**
     * Routing, error mapping and conditional JAR delivery through ServiceRoutingHandler.
     */
    @Test
    fun routingHandlerOnTcpServerRoutesServicesAndServesTheirJar() {
        val seen = java.util.Collections.synchronizedList(mutableListOf<Pair<String, Map<String, Any?>>>())
        val registry = LocalServiceRegistry()
        registry.register(registration("svc", object : ServiceHandler {
            // Records each call, then fails through require when "bad" is present; the router
            // returns that IllegalArgumentException as INVALID_PARAMS, as checked at 251.
            override suspend fun handleRequest(path: String, params: Map<String, Any?>, metadata: Map<String, String>): Any? {
                seen += path to params
                require(params["bad"] == null) { "bad param" }
                return mapOf("path" to path)
            }
            override fun getImplementationJar(): ByteArray = jar
            override fun getImplementationClassName(): String = "com.example.SvcImpl"
        }))
        val port = freePort()
        TcpServer.withHandler(port, ServiceRoutingHandler(registry)).use { server ->
            server.start()
            TcpRpcStream.connect("127.0.0.1", port, "svc").use { stream ->
                val routed = stream.sendRequest(RpcRequest("s1", "svc/items/7", mapOf("q" to "x")))
                assertNull(routed.error)
                assertEquals(mapOf("path" to "items/7"), routed.result)
                assertEquals(listOf("items/7" to mapOf<String, Any?>("q" to "x")), seen.toList())
                assertEquals("INVALID_PARAMS", stream.sendRequest(RpcRequest("s2", "svc/x", mapOf("bad" to 1))).error?.code)

                // Without a digest, the full JAR and the class name come back.
                val fresh = stream.sendRequest(bytecodeRequest("svc"))
                val downloaded = BytecodeProtocol.parseResponse(fresh.result as String)
                assertContentEquals(jar, downloaded.jarBytes)
                assertEquals("com.example.SvcImpl", downloaded.implClassName)

                // A digest equal to the current JAR's gives NotModified carrying that digest; a
                // non-matching one at 261 gives a full Downloaded reply.
                val digest = BytecodeProtocol.computeDigest(jar)
                val cached = BytecodeProtocol.parseConditionalResponse(stream.sendRequest(bytecodeRequest("svc", digest)).result as String)
                assertEquals(BytecodeFetchResult.NotModified(digest), cached)
                val stale = BytecodeProtocol.parseConditionalResponse(stream.sendRequest(bytecodeRequest("svc", "sha256:00")).result as String)
                assertContentEquals(jar, assertIs<BytecodeFetchResult.Downloaded>(stale).response.jarBytes)

                // An unregistered prefix and a bytecode request for an unregistered service both
                // give UNKNOWN_METHOD; a bytecode request with no payload gives INVALID_PARAMS.
                assertEquals("UNKNOWN_METHOD", stream.sendRequest(RpcRequest("s3", "other/path")).error?.code)
                assertEquals("UNKNOWN_METHOD", stream.sendRequest(bytecodeRequest("other")).error?.code)
                assertEquals("INVALID_PARAMS", stream.sendRequest(RpcRequest("s4", BytecodeProtocol.METHOD_BYTECODE_REQUEST)).error?.code)
            }
        }
    }

    /**
     * Covers inactive registrations and backends that answer the bytecode method themselves.
     */
    @Test
    fun routingHandlerRefusesUnregisteredServicesAndTranslatesBackendJars() {
        val registry = LocalServiceRegistry()
        val withdrawn = registration("gone", object : ServiceHandler {
            override suspend fun handleRequest(path: String, params: Map<String, Any?>, metadata: Map<String, String>): Any? = "never"
        })
        registry.register(withdrawn)
        // Once unregistered, routing to "gone" gives INTERNAL_ERROR mentioning "not active" rather
        // than UNKNOWN_METHOD.
        withdrawn.unregister()
        // A backend without sandboxed support answers the bytecode request itself, as jar/className.
        registry.register(registration("backend", object : ServiceHandler {
            // The handler sees the bytecode method name as its path and answers with a base64 JAR
            // and class name; every other path answers null.
            override suspend fun handleRequest(path: String, params: Map<String, Any?>, metadata: Map<String, String>): Any? =
                if (path == BytecodeProtocol.METHOD_BYTECODE_REQUEST)
                    mapOf("jar" to Base64.getEncoder().encodeToString(jar), "className" to "com.example.Backend")
                else null
        }))
        val port = freePort()
        TcpServer.withHandler(port, ServiceRoutingHandler(registry)).use { server ->
            server.start()
            TcpRpcStream.connect("127.0.0.1", port, "svc").use { stream ->
                val inactive = stream.sendRequest(RpcRequest("g1", "gone/x"))
                assertEquals("INTERNAL_ERROR", inactive.error?.code)
                assertTrue(inactive.error!!.message.contains("not active"))

                // The router turns that map into the standard bytecode reply, so the client
                // decodes it like any other.
                val translated = BytecodeProtocol.parseResponse(stream.sendRequest(bytecodeRequest("backend")).result as String)
                assertContentEquals(jar, translated.jarBytes)
                assertEquals("com.example.Backend", translated.implClassName)
            }
        }
    }
}
