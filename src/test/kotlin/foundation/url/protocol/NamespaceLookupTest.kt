/*
 * Tests dotted-path namespace lookup. The first segment selects a registered root resolver, each
 * following segment steps into a child, and resolveAndGet reads a named object from the last
 * resolver reached, cast to the requested type. A fixed SimpleNamespaceResolver tree checks path
 * normalisation, typed reads, and error messages that list what was available. The "vpn" root is
 * checked against a local HTTP server that plays the registrar's /subdomains/ endpoint.
 */
package foundation.url.protocol

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.NoSuchFileException
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import vpnurlregistrarapi.SubdomainRegistration
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class NamespaceLookupTest {

    /**
     * Root resolvers are registered on the companion, which is shared state. The finally block
     * removes the root so it cannot affect other tests.
     */
    private fun <T> withRoot(segment: String, resolver: NamespaceSegmentResolver, block: () -> T): T {
        NamespaceSegmentResolver.registerRootResolver(segment, resolver)
        try {
            return block()
        } finally {
            NamespaceSegmentResolver.unregisterRootResolver(segment)
        }
    }

    /**
     * The tree is t4root → example (object serverRegistry) → config (maxConnections = 10) and
     * registry (no objects).
     */
    private val tree = SimpleNamespaceResolver(
        "t4root",
        children = mapOf(
            "example" to SimpleNamespaceResolver(
                "example",
                children = mapOf(
                    "config" to SimpleNamespaceResolver("config", objects = mapOf("maxConnections" to 10)),
                    "registry" to SimpleNamespaceResolver("registry"),
                ),
                objects = mapOf("serverRegistry" to "registry-object"),
            )
        ),
    )

    @Test
    fun objectsResolveByPathThroughRegisteredRoots(): Unit = withRoot("t4root", tree) {
        assertEquals(10, NamespaceSegmentResolver.resolveAndGet<Int>("t4root.example.config", "maxConnections"))
        // Leading, trailing and doubled dots are ignored, so ".t4root..example." reaches the same
        // node as "t4root.example".
        assertEquals("registry-object", NamespaceSegmentResolver.resolveAndGet<String>(".t4root..example.", "serverRegistry"))
    }

    @Test
    fun failuresNameWhatWasAvailable(): Unit = withRoot("t4root", tree) {
        // A missing child fails, and the message lists the children that do exist.
        val missingSegment = assertFailsWith<NoSuchFileException> { NamespaceSegmentResolver.resolve("t4root.example.nope") }
        assertTrue(missingSegment.message!!.contains("Available children: config, registry"), missingSegment.message)

        val missingObject = assertFailsWith<NoSuchFileException> {
            NamespaceSegmentResolver.resolveAndGet<Int>("t4root.example.config", "minConnections")
        }
        // A missing object fails, and the message lists the object paths that do exist.
        assertTrue(missingObject.message!!.contains("Available paths: maxConnections"), missingObject.message)
        val empty = assertFailsWith<NoSuchFileException> { NamespaceSegmentResolver.resolveAndGet<Any>("t4root.example.registry", "x") }
        // registry holds no objects, so its list of available paths reads "(none)".
        assertTrue(empty.message!!.contains("(none)"), empty.message)

        // The stored value is an Int, so asking for a String fails with ClassCastException and is
        // not converted.
        assertFailsWith<ClassCastException> { NamespaceSegmentResolver.resolveAndGet<String>("t4root.example.config", "maxConnections") }

        val missingRoot = assertFailsWith<NoSuchFileException> { NamespaceSegmentResolver.resolve("t4nothere.example") }
        // For an unknown root, the message lists the registered roots, t4root among them.
        assertTrue(missingRoot.message!!.contains("t4root"), missingRoot.message)
        // A path made only of a dot and blanks has no segments and cannot resolve.
        assertFailsWith<NoSuchFileException> { NamespaceSegmentResolver.resolve(" . ") }
    }

    @Test
    fun vpnSubdomainsResolveThroughTheRegistrar() {
        // Counts the requests that reach the server, so the test can show that a subdomain is
        // fetched only once.
        val lookups = AtomicInteger()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Fake registrar: "docs" is complete, "bare" has a null resolverData, "old" is inactive,
        // "broken" returns 500, and every other name returns 404 with no body.
        server.createContext("/subdomains/") { exchange ->
            lookups.incrementAndGet()
            val name = exchange.requestURI.path.removePrefix("/subdomains/")
            val (status, body) = when (name) {
                "docs" -> 200 to JSONObject().put("subdomain", "docs").put("peerId", "12D3KooWDocs")
                    .put("resolverData", "resolver-blob").put("isActive", true).toString()
                "bare" -> 200 to JSONObject().put("subdomain", "bare").put("peerId", "12D3KooWBare")
                    .put("resolverData", JSONObject.NULL).put("isActive", true).toString()
                "old" -> 200 to JSONObject().put("subdomain", "old").put("peerId", "12D3KooWOld").put("isActive", false).toString()
                "broken" -> 500 to "oops"
                else -> 404 to ""
            }
            val bytes = body.toByteArray()
            // -1 tells HttpServer there is no response body, as with the empty 404 reply.
            // Otherwise the exact body length is sent.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        server.start()
        try {
            // Points the VPN resolver at this server. The finally block unregisters the "vpn" root
            // that this sets up.
            VpnNamespaceSegmentResolver.initialize("http://127.0.0.1:${server.address.port}/")
            assertEquals(
                SubdomainRegistration("docs", "12D3KooWDocs", "resolver-blob", true),
                NamespaceSegmentResolver.resolveAndGet<SubdomainRegistration>("vpn.docs", "registration"),
            )
            assertEquals("12D3KooWDocs", NamespaceSegmentResolver.resolveAndGet<String>("vpn.docs", "peerId"))
            // A leading slash on the object path is accepted.
            assertEquals("resolver-blob", NamespaceSegmentResolver.resolveAndGet<String>("vpn.docs", "/resolverData"))
            // Three reads of vpn.docs made only one HTTP request.
            assertEquals(1, lookups.get(), "a resolved subdomain is cached")

            // A null resolverData counts as a missing object, not as a null value.
            assertFailsWith<NoSuchFileException> { NamespaceSegmentResolver.resolveAndGet<String>("vpn.bare", "resolverData") }
            val unknownPath = assertFailsWith<NoSuchFileException> { NamespaceSegmentResolver.resolveAndGet<String>("vpn.docs", "owner") }
            // An unknown object path fails, and the message quotes the available ones, such as
            // 'peerId'.
            assertTrue(unknownPath.message!!.contains("'peerId'"), unknownPath.message)
            // "vpn" alone names no subdomain, so it has no registration object.
            assertFailsWith<NoSuchFileException> { NamespaceSegmentResolver.resolveAndGet<Any>("vpn", "registration") }

            val unknown = assertFailsWith<NoSuchFileException> { NamespaceSegmentResolver.resolve("vpn.nobody") }
            // A 404 becomes NoSuchFileException naming the subdomain, and an inactive entry fails
            // with "not active".
            assertTrue(unknown.message!!.contains("nobody"), unknown.message)
            val inactive = assertFailsWith<NoSuchFileException> { NamespaceSegmentResolver.resolve("vpn.old") }
            assertTrue(inactive.message!!.contains("not active"), inactive.message)
            // A 500 reply is surfaced as IOException, not as a missing name.
            assertFailsWith<IOException> { NamespaceSegmentResolver.resolve("vpn.broken") }
        } finally {
            NamespaceSegmentResolver.unregisterRootResolver("vpn")
            server.stop(0)
        }
    }
}
