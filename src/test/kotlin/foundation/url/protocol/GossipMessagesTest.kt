/*
 * Tests for the gossip, relay and link-state messages. Each one must come back equal after toJson,
 * turning into text and GossipProtocol.parseMessage. TTLs must count down to zero and stop
 * propagation there. Input with an unknown type or a missing required field must be refused.
 * GossipMessageTracker must report each message id once per TTL window, with a SimulationClock in
 * place of real time.
 */
package foundation.url.protocol

import foundation.url.protocol.simulation.SimulationClock
import org.json.JSONException
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

class GossipMessagesTest {
    /**
     * Signed by the "t4-root" key pair, and the round-trip test checks that the signature still
     * verifies against that key's public half.
     */
    private val descriptor = SignedTldDescriptor.create(
        tld = "t4",
        mode = NameDelegationMode.VERIFIED,
        childAuthorityPublicKeys = listOf(HierarchicalNameKeys.keyPair("t4-child").publicKeyBase64),
        authorizedPeerIds = listOf("12D3KooWT4"),
        version = 3,
        signer = HierarchicalNameKeys.keyPair("t4-root"),
    )

    /**
     * Every optional part is filled in, including one TURN server with credentials and one
     * without. This way the round trip covers all of them, and malformedMessagesAreRefused can
     * strip them out again.
     */
    private val announcement = GossipProtocol.ServiceAnnouncement(
        messageId = GossipProtocol.nextMessageId(),
        serviceUrl = "url://svc/",
        serviceIdentifier = "svc",
        providerPeerId = "12D3KooWProvider",
        providerMultiaddresses = listOf("/ip4/127.0.0.1/tcp/4001"),
        stunAddresses = listOf("stun:127.0.0.1:3478"),
        turnServers = listOf(TurnServerInfo("turn:127.0.0.1:3478", "user", "secret"), TurnServerInfo("turn:127.0.0.1:3479")),
        metadata = mapOf("region" to "local"),
        timestamp = 1234,
        ttl = 5,
    )

    /**
     * One message of each kind that parseMessage handles here, from gossip and relay announcements
     * to a link-state advertisement.
     */
    private val messages: List<Any> = listOf(
        announcement,
        GossipProtocol.ServiceWithdrawal("w1", "url://svc/", "svc", "12D3KooWProvider", timestamp = 99, ttl = 2),
        GossipProtocol.ServiceQuery("q1", "svc*", maxResults = 3),
        GossipProtocol.ServiceQueryResponse(
            "q1",
            listOf(ServiceInfo("url://svc/", "svc", "12D3KooWProvider", listOf("/ip4/127.0.0.1/tcp/4001"), listOf("stun:x"), listOf(TurnServerInfo("turn:y")))),
        ),
        GossipProtocol.PeerExchange("x1", listOf(PeerInfo("12D3KooWA", listOf("/ip4/127.0.0.1/tcp/1"), listOf("a")), PeerInfo("12D3KooWB", emptyList(), emptyList())), isRequest = true),
        GossipProtocol.PeerAnnouncement("p1", "12D3KooWA", listOf("/ip4/127.0.0.1/tcp/1"), listOf("a"), timestamp = 7, ttl = 1),
        GossipProtocol.TldResolverAnnouncement("t1", descriptor, timestamp = 8, ttl = 4),
        RelayProtocol.RelayAnnouncement("r1", "12D3KooWRelay", listOf("/ip4/127.0.0.1/tcp/2"), maxClients = 9, currentClients = 2, metadata = mapOf("k" to "v"), timestamp = 5, ttl = 3),
        RelayProtocol.RelayWithdrawal("r2", "12D3KooWRelay", timestamp = 6, ttl = 6),
        LinkStateAdvertisement("12D3KooWRelay", 4, listOf(LinkStateAdvertisement.Link("12D3KooWA", 3)), timestampMs = 10, ttlMs = 1000),
    )

    /**
     * The list is typed as Any, so toJson is called through reflection. Each message class must
     * therefore have a public no-argument toJson.
     */
    private fun toJson(message: Any): JSONObject = message.javaClass.getMethod("toJson").invoke(message) as JSONObject

    @Test
    fun everyMessageSurvivesTheWire() {
        for (message in messages) {
            // Serialising to a string and reparsing it into a fresh JSONObject checks the text
            // form, not a shared object. The wire string is passed as the assertion message to
            // show which message failed.
            val wire = toJson(message).toString()
            assertEquals(message, GossipProtocol.parseMessage(JSONObject(wire)), wire)
        }
        assertTrue(descriptor.verifiesWith(HierarchicalNameKeys.keyPair("t4-root").publicKeyBase64))
        // Two calls in a row must never return the same message id.
        assertNotEquals(GossipProtocol.nextMessageId(), GossipProtocol.nextMessageId())
    }

    @Test
    fun ttlCountsDownAndStopsPropagationAtZero() {
        var hops = 0
        // Starting from DEFAULT_TTL, each hop takes one step off. If DEFAULT_TTL were 3, ttl would
        // go 3, 2, 1, 0 over three hops, and the loop would stop once it reached 0.
        var current = announcement.copy(ttl = GossipProtocol.DEFAULT_TTL)
        while (current.shouldPropagate()) {
            current = current.withDecrementedTtl()
            hops++
        }
        assertEquals(GossipProtocol.DEFAULT_TTL, hops)
        assertEquals(0, current.ttl)

        val last = GossipProtocol.PeerAnnouncement("p", "12D3KooWA", emptyList(), emptyList(), ttl = 1)
        assertTrue(last.shouldPropagate())
        assertFalse(last.withDecrementedTtl().shouldPropagate())
        // withDecrementedTtl returns a copy and leaves the original at ttl 1.
        assertEquals(1, last.ttl)
        assertFalse(GossipProtocol.ServiceWithdrawal("w", "u", "s", "p", ttl = 1).withDecrementedTtl().shouldPropagate())
        // A message that arrives with ttl 0 is not forwarded at all.
        assertFalse(GossipProtocol.TldResolverAnnouncement("t", descriptor, ttl = 0).shouldPropagate())
        // Pins RelayWithdrawal's default TTL: one decrement from it gives 6.
        assertEquals(6, RelayProtocol.RelayWithdrawal("r", "p").withDecrementedTtl().ttl)
    }

    @Test
    fun malformedMessagesAreRefused() {
        // An unknown type is an IllegalArgumentException whose message names the type. A missing
        // type or a missing ttl is a JSONException, so ttl is required.
        val unknown = assertFailsWith<IllegalArgumentException> { GossipProtocol.parseMessage(JSONObject().put("type", "service_teleport")) }
        assertTrue(unknown.message!!.contains("service_teleport"))
        assertFailsWith<JSONException> { GossipProtocol.parseMessage(JSONObject().put("messageId", "m")) }
        val noTtl = announcement.toJson().apply { remove("ttl") }
        assertFailsWith<JSONException> { GossipProtocol.parseMessage(noTtl) }
        // Optional parts may be absent.
        val minimal = announcement.toJson().apply { remove("stunAddresses"); remove("turnServers"); remove("metadata") }
        // Missing STUN addresses, TURN servers or metadata are read back as empty, not refused.
        assertEquals(announcement.copy(stunAddresses = emptyList(), turnServers = emptyList(), metadata = emptyMap()), GossipProtocol.parseMessage(minimal))
    }

    @Test
    fun trackerReportsAMessageOnceWithinItsTtl() {
        // The clock starts at 1000 ms and the tracker remembers an id for 1000 ms, so m1 and m2,
        // both first seen at 1000, expire at 2000.
        val clock = SimulationClock(initialTimeMs = 1_000)
        val tracker = GossipMessageTracker(ttlMs = 1_000, clock = clock)
        assertFalse(tracker.hasSeen("m1"))
        // recordMessage returns true only when the id is new or its window has ended. hasSeen only
        // looks and does not record.
        assertTrue(tracker.recordMessage("m1"))
        assertFalse(tracker.recordMessage("m1"))
        assertTrue(tracker.hasSeen("m1"))
        assertTrue(tracker.recordMessage("m2"))

        // A duplicate does not extend the window: it still ends 1000 ms after the first sighting.
        clock.advanceTime(999)
        // At 1999 ms, m1 is still inside its window.
        assertFalse(tracker.recordMessage("m1"))
        clock.advanceTime(1)
        // At 2000 ms the window has ended, so m1 counts as new and starts a fresh window. That is
        // why the next call returns false.
        assertTrue(tracker.recordMessage("m1"))
        assertFalse(tracker.recordMessage("m1"))

        // m2 expired at the same moment as m1. The false from hasSeen leaves it unrecorded, so the
        // following recordMessage returns true.
        assertFalse(tracker.hasSeen("m2"))
        assertTrue(tracker.recordMessage("m2"))
    }
}
