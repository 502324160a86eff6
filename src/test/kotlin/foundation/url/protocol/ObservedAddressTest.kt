/*
 * Starts a real libp2p server and client on loopback and asks, through Identify, which address the
 * server sees for the client. It then checks how PublicAddressDiscovery turns recorded
 * observations into advertised addresses. PublicAddressDiscovery is shared global state, so the
 * tests clear it and restore its explicit IP and local-IP provider when they finish.
 */
package foundation.url.protocol

import foundation.url.protocol.Libp2pRpcProtocol.RpcRequest
import foundation.url.protocol.Libp2pRpcProtocol.RpcResponse
import io.libp2p.core.Host
import io.libp2p.core.multiformats.Multiaddr
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

/** J12: the observed address from Identify, and how PublicAddressDiscovery uses observations. */
class ObservedAddressTest {

    /**
     * Both hosts are started as the instance is built, and stop() shuts them down after the test.
     */
    private val server: Host = Libp2pHostFactory.createServerHost(
        listOf("/ip4/127.0.0.1/tcp/0"),
        object : RpcRequestHandler {
            override suspend fun handleRequest(request: RpcRequest, effectHandler: EffectPropagator) =
                RpcResponse.success(request.id, null)
        },
    ).also { it.start().get(10, TimeUnit.SECONDS) }
    private val client: Host = Libp2pHostFactory.createHost(listOf("/ip4/127.0.0.1/tcp/0")).also { it.start().get(10, TimeUnit.SECONDS) }
    private val serverId = server.peerId.toBase58()
    private val serverAddr = server.listenAddresses().first()

    @AfterTest
    fun stop() {
        PublicAddressDiscovery.clear()
        PublicAddressDiscovery.explicitPublicIp = null
        client.stop().get(10, TimeUnit.SECONDS)
        server.stop().get(10, TimeUnit.SECONDS)
    }

    /**
     * Matches a loopback TCP address and captures its port, which is the shape the client's own
     * address has when the server sees it.
     */
    private val ownPort = Regex("^/ip4/127\\.0\\.0\\.1/tcp/(\\d+)$")

    @Test
    fun identifyReportsTheAddressTheServerSeesAndLoopbackIsNotCounted() {
        PublicAddressDiscovery.clear()
        // With no address and no open connection to the peer there is nothing to probe.
        assertNull(queryObservedAddress(client, serverId))
        // Given the server's address, the client dials it, and Identify returns the client's
        // loopback address as the server sees it.
        val observed = assertNotNull(queryObservedAddress(client, serverId, serverAddr))
        assertNotNull(ownPort.matchEntire(observed), observed)
        // Only 127.0.0.1 is available here, and loopback observations are never taken as public.
        assertEquals(emptyMap(), PublicAddressDiscovery.getAllObservedAddresses())

        // Without an address, an open connection to the peer is used.
        val controller = client.newStream<Libp2pRpcController>(listOf(Libp2pRpcProtocol.PROTOCOL_ID), server.peerId, serverAddr)
            .controller.get(10, TimeUnit.SECONDS)
        try {
            assertNotNull(ownPort.matchEntire(assertNotNull(queryObservedAddress(client, serverId))))
        } finally {
            controller.close()
        }
        // serverAddr is answered by the server's own peer ID, not the requested one, so no
        // observed address is returned.
        assertNull(queryObservedAddress(client, UrlProtocol.peerIdFromSeed("observed-other"), serverAddr), "another peer answers")
    }

    @Test
    fun theMostObservedAddressReplacesTheWildcardInEffectiveAddresses() {
        PublicAddressDiscovery.clear()
        val listen = listOf(Multiaddr("/ip4/0.0.0.0/tcp/4001"), Multiaddr("/ip4/127.0.0.1/tcp/4001"))
        // The real provider is saved and replaced with one that finds no routable local IP, so
        // this machine's addresses cannot appear. The finally block restores it.
        val localProvider = PublicAddressDiscovery.routableLocalIpv4Provider
        PublicAddressDiscovery.routableLocalIpv4Provider = { null }
        try {
            // With no observations and no local IP, the wildcard listen address yields nothing,
            // and the loopback listen address is never advertised.
            assertEquals(emptyList(), PublicAddressDiscovery.getEffectiveAddresses(listen, serverId))
            PublicAddressDiscovery.recordObservedAddress("/ip4/198.51.100.7/tcp/5555")
            PublicAddressDiscovery.recordObservedAddress("/ip4/203.0.113.9/tcp/1")
            PublicAddressDiscovery.recordObservedAddress("/ip4/203.0.113.9/tcp/1")
            // Relayed and loopback observations never count, however often they come.
            repeat(3) {
                PublicAddressDiscovery.recordObservedAddress("/ip4/198.51.100.8/tcp/1/p2p/$serverId/p2p-circuit/p2p/$serverId")
                PublicAddressDiscovery.recordObservedAddress("/ip4/127.0.0.1/tcp/1")
            }
            assertEquals(listOf("/ip4/203.0.113.9/tcp/4001/p2p/$serverId"), PublicAddressDiscovery.getEffectiveAddresses(listen, serverId))
            // An explicit public IP takes the place of the observed one.
            PublicAddressDiscovery.explicitPublicIp = "192.0.2.1"
            assertEquals(listOf("/ip4/192.0.2.1/tcp/4001/p2p/$serverId"), PublicAddressDiscovery.getEffectiveAddresses(listen, serverId))
            // An observed IPv6 address stays under /ip6/.
            PublicAddressDiscovery.explicitPublicIp = null
            PublicAddressDiscovery.clear()
            PublicAddressDiscovery.recordObservedAddress("/ip6/2001:db8::5/tcp/1")
            assertEquals(
                listOf("/ip6/2001:db8::5/tcp/4001/p2p/$serverId"),
                PublicAddressDiscovery.getEffectiveAddresses(listOf(Multiaddr("/ip6/::/tcp/4001")), serverId),
            )
        } finally {
            PublicAddressDiscovery.routableLocalIpv4Provider = localProvider
        }
    }
}
