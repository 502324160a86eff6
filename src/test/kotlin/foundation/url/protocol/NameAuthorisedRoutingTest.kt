/*
 * Tests name-authorised routing. The root key signs a TLD descriptor for "test" that names the TLD
 * key as its child authority, and that key signs delegations listing the peer IDs allowed to serve
 * each name. UrlProtocol should route to, register and keep services only for peers this signed
 * chain accepts. TLD descriptors should survive savePeers and reload only under the same root.
 * SignedDelegationResolver should refuse wrongly signed, tampered or non-advancing descriptors,
 * and fail closed for unknown names under a VERIFIED TLD.
 */
package foundation.url.protocol

import foundation.url.protocol.Libp2pRpcProtocol.RpcRequest
import foundation.url.protocol.Libp2pRpcProtocol.RpcResponse
import io.libp2p.core.Host
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import okio.Path.Companion.toOkioPath

/** J6: name-authorised routing with a signed TLD and delegation. */
class NameAuthorisedRoutingTest {

    /**
     * The root key is the only key the resolvers here trust. verifiedTld is signed by it and lists
     * tldKey as the key that may sign delegations directly under "test".
     */
    private val root = HierarchicalNameKeys.keyPair("routing-test-root")
    private val tldKey = HierarchicalNameKeys.keyPair("routing-test-tld")
    private val verifiedTld = SignedTldDescriptor.create(
        tld = "test", mode = NameDelegationMode.VERIFIED,
        childAuthorityPublicKeys = listOf(tldKey.publicKeyBase64), signer = root,
    )

    /**
     * Builds a delegation for "test.<child>" signed by the TLD key by default. Passing another
     * signer or mode lets a test build a forged or free-to-claim entry.
     */
    private fun delegation(child: String, peerIds: List<String>, signer: HierarchicalSigningKey = tldKey, mode: NameDelegationMode = NameDelegationMode.VERIFIED) =
        SignedNameDelegationDescriptor.create(
            parentName = "test", childSegment = child, mode = mode, authorizedPeerIds = peerIds, signer = signer,
        )

    /**
     * Each call builds a new config whose resolver is anchored at the root's public key.
     */
    private fun config() = NameResolutionConfig(rootPublicKey = root.publicKeyBase64)

    /**
     * Answers every request with served=true, so a test can tell that a reply came from this
     * server.
     */
    private val handler = object : RpcRequestHandler {
        override suspend fun handleRequest(request: RpcRequest, effectHandler: EffectPropagator) =
            RpcResponse.success(request.id, mapOf("served" to true))
    }

    /**
     * Starts a server on an ephemeral loopback port (tcp/0), runs block, and always stops the
     * server afterwards, waiting up to 10 seconds for each transition.
     */
    private fun <T> withServer(block: (Host) -> T): T {
        val server = Libp2pHostFactory.createServerHost(listOf("/ip4/127.0.0.1/tcp/0"), handler)
        server.start().get(10, TimeUnit.SECONDS)
        try {
            return block(server)
        } finally {
            server.stop().get(10, TimeUnit.SECONDS)
        }
    }

    @Test
    fun theDelegatedPeerIsReachedAndAnUndelegatedAnnouncerIsRefused() {
        withServer { server ->
            val serverId = server.peerId.toBase58()
            // The impostor has a peer ID but no host of its own, and it is listed below with the
            // server's addresses.
            val impostorId = UrlProtocol.peerIdFromSeed("routing-test-impostor")
            val serverAddrs = server.listenAddresses().map { it.toString() }
            val config = config()
            // The TLD descriptor is added before UrlProtocol is built, so the protocol sees the
            // "test" TLD from the start.
            assertTrue(config.resolver.addTldDescriptor(verifiedTld))
            UrlProtocol(
                listOf(
                    // The impostor is seen later than the server, so it is the first candidate.
                    Libp2pPeer.remote(serverId, serverAddrs, listOf("test.svc"), lastSeenTimestamp = 1_000),
                    Libp2pPeer.remote(impostorId, serverAddrs, listOf("test.svc", "test.other"), lastSeenTimestamp = 2_000),
                ),
                lanDiscoveryConfig = LanDiscoveryConfig(enabled = false),
                nameResolutionConfig = config,
            ).use { protocol ->
                assertTrue(protocol.hasTldResolver("test"))
                // Only "test" has a descriptor, so "other" has no TLD resolver.
                assertFalse(protocol.hasTldResolver("other"))
                // Both names are delegated to the server alone. The impostor advertises both names
                // but appears in neither delegation.
                assertTrue(protocol.addNameDelegationDescriptor(delegation("svc", listOf(serverId))))
                assertTrue(protocol.addNameDelegationDescriptor(delegation("other", listOf(serverId))))

                // The impostor is tried first, but it is not delegated for test.svc, so the stream
                // ends up at the server.
                val stream = protocol.openStream("url://test.svc/")
                assertEquals(serverId, stream.remotePeerId)
                assertEquals(mapOf("served" to true), stream.sendRequest(RpcRequest("1", "any")).result)
                // The registry lookup filters too: the impostor advertised test.svc but is not
                // returned.
                assertEquals(listOf(serverId), protocol.findPeersForService("test.svc").map { it.peerId })

                // Only the impostor advertises test.other, so opening it fails. The message names
                // the claiming peer and the delegated list, and no router is found either.
                val refused = assertFailsWith<UrlProtocolException> { protocol.openStream("url://test.other/") }
                assertContains(refused.message!!, "Peer '$impostorId' claims to serve 'test.other'")
                assertContains(refused.message!!, "is delegated to peer IDs [$serverId]")
                assertNull(protocol.findRouterForService("test.other"))
            }
        }
    }

    @Test
    fun savePeersWritesTheTldDescriptorsAndANewProtocolOnTheSameDirectoryHasThem() {
        // A temp directory shared by three protocols in turn, so that each reload reads what the
        // first one wrote.
        val dir = Files.createTempDirectory("routing-test").toOkioPath()
        val noLan = LanDiscoveryConfig(enabled = false)
        // The gossip announcement path puts the descriptor into this protocol's resolver, and
        // savePeers then writes it into dir.
        UrlProtocol(peersDirectory = dir, lanDiscoveryConfig = noLan, nameResolutionConfig = config()).use { protocol ->
            protocol.onTldResolverAnnouncement(GossipProtocol.TldResolverAnnouncement.fromDescriptor(verifiedTld))
            protocol.savePeers()
        }
        UrlProtocol(peersDirectory = dir, lanDiscoveryConfig = noLan, nameResolutionConfig = config()).use { reloaded ->
            assertTrue(reloaded.hasTldResolver("test"))
            // Mapping the query answer back to descriptors yields exactly the one that was saved.
            assertEquals(listOf(verifiedTld), reloaded.onTldResolverQuery().map { it.descriptor })
        }
        // Under another root the stored descriptor no longer verifies and is not loaded.
        UrlProtocol(peersDirectory = dir, lanDiscoveryConfig = noLan, nameResolutionConfig = NameResolutionConfig()).use { other ->
            assertFalse(other.hasTldResolver("test"))
        }
    }

    @Test
    fun tldDescriptorsMustBeSignedByTheRootAndOnlyMoveForward() {
        // A resolver that trusts only the root key, with no descriptors yet.
        val resolver = SignedDelegationResolver(root.publicKeyBase64)
        // Refused because the TLD key signed it, not the root.
        assertFalse(resolver.addTldDescriptor(SignedTldDescriptor.create("test", NameDelegationMode.VERIFIED, signer = tldKey)))
        // Refused even though the root signed it: "Test" with a capital letter is not accepted as
        // a TLD.
        assertFalse(resolver.addTldDescriptor(SignedTldDescriptor.create("Test", NameDelegationMode.VERIFIED, signer = root)))
        assertTrue(resolver.addTldDescriptor(verifiedTld))
        assertFalse(resolver.addTldDescriptor(verifiedTld), "same version")
        // A higher version signed by the root is still refused when it would relax VERIFIED to
        // FREE_TO_CLAIM.
        assertFalse(resolver.addTldDescriptor(SignedTldDescriptor.create("test", NameDelegationMode.FREE_TO_CLAIM, version = 2, signer = root)), "no downgrade")
        // copy keeps verifiedTld's signature while changing the key list and version, so the
        // signature no longer matches the content.
        val tampered = verifiedTld.copy(childAuthorityPublicKeys = listOf(root.publicKeyBase64), version = 3)
        assertFalse(resolver.addTldDescriptor(tampered))
        // Of all the attempts, only the first accepted descriptor is stored.
        assertEquals(listOf(verifiedTld), resolver.getTldDescriptors())
    }

    @Test
    fun resolutionWalksTheSignedChainAndFailsClosedUnderAVerifiedTld() {
        // The TLD descriptor can also be supplied through the constructor.
        val resolver = SignedDelegationResolver(root.publicKeyBase64, tldDescriptors = listOf(verifiedTld))
        val peer = UrlProtocol.peerIdFromSeed("routing-test-peer")
        val childKey = HierarchicalNameKeys.keyPair("routing-test-child")
        // test.svc is served only by peer, and its descriptor names childKey as the authority for
        // the names below it.
        assertTrue(resolver.addDelegationDescriptor(
            SignedNameDelegationDescriptor.create("test", "svc", NameDelegationMode.VERIFIED, listOf(childKey.publicKeyBase64), listOf(peer), signer = tldKey)))
        // Accepted because the test.svc descriptor names childKey. This makes the chain root →
        // tldKey → childKey.
        assertTrue(resolver.addDelegationDescriptor(
            SignedNameDelegationDescriptor.create("test.svc", "api", NameDelegationMode.VERIFIED, authorizedPeerIds = listOf("deep-peer"), signer = childKey)))
        // Refused: signed by a key the parent does not name, or changed after signing.
        assertFalse(resolver.addDelegationDescriptor(delegation("forged", listOf(peer), signer = childKey)))
        // fullName joins the parent name and the child segment with a dot.
        val svc = resolver.getDelegationDescriptors().first { it.fullName == "test.svc" }
        // The same signature with changed peers and version is refused, like the tampered TLD
        // above.
        assertFalse(resolver.addDelegationDescriptor(svc.copy(authorizedPeerIds = listOf("intruder"), version = 2)))
        // A free-to-claim delegation needs no peer list.
        assertTrue(resolver.addDelegationDescriptor(delegation("open", emptyList(), mode = NameDelegationMode.FREE_TO_CLAIM)))

        // resolve applies the descriptor for the full name, so test.svc and test.svc.api get
        // different peer lists.
        assertEquals(listOf(peer), resolver.resolve("test.svc").authorizedPeerIds)
        assertEquals(listOf("deep-peer"), resolver.resolve("test.svc.api").authorizedPeerIds)
        // These are forged, never delegated, differently cased, and holding an empty segment.
        // Under a VERIFIED TLD each one resolves to VERIFIED with peer not accepted.
        for (name in listOf("test.forged", "test.missing", "test.SVC", "test..svc")) {
            val decision = resolver.resolve(name)
            assertEquals(NameDelegationMode.VERIFIED, decision.mode, name)
            assertFalse(decision.accepts(peer), name)
        }
        // Below a free-to-claim delegation any peer is accepted, even for deeper names that were
        // never delegated.
        assertTrue(resolver.resolve("test.open.anything").accepts("anyone"))
        assertTrue(resolver.resolve("elsewhere.svc").accepts("anyone"), "unknown TLD is free to claim")
    }

    @Test
    fun gossipFromAnUndelegatedPeerDoesNotEnterTheRegistry() {
        // Here the delegation goes straight into the config's resolver, before the protocol
        // exists.
        val config = config()
        config.resolver.addTldDescriptor(verifiedTld)
        val delegated = UrlProtocol.peerIdFromSeed("routing-test-delegated")
        val other = UrlProtocol.peerIdFromSeed("routing-test-other")
        config.resolver.addDelegationDescriptor(delegation("svc", listOf(delegated)))
        UrlProtocol(lanDiscoveryConfig = LanDiscoveryConfig(enabled = false), nameResolutionConfig = config).use { protocol ->
            for (provider in listOf(delegated, other)) {
                // Both peers send an identical announcement for test.svc. Only the delegated
                // peer's announcement is registered.
                protocol.onServiceAnnouncement(GossipProtocol.ServiceAnnouncement(
                    GossipProtocol.nextMessageId(), "url://test.svc/", "test.svc", provider, listOf("/ip4/127.0.0.1/tcp/1")))
            }
            assertEquals(listOf(delegated), protocol.peerRegistry.findPeersForService("test.svc").map { it.peerId })
            // Peer exchange keeps the peer but strips the service it may not serve.
            protocol.onPeersReceived(listOf(PeerInfo(other, listOf("/ip4/127.0.0.1/tcp/2"), listOf("test.svc", "free.name"))))
            // other stays in the registry through peer exchange, but only its free.name service is
            // kept.
            assertEquals(listOf("free.name"), protocol.peerRegistry.getPeer(other)?.advertisedServices)
        }
    }
}
