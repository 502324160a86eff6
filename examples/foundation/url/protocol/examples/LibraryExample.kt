package foundation.url.protocol.examples

import foundation.url.protocol.EffectPropagator
import foundation.url.protocol.LanDiscoveryConfig
import foundation.url.protocol.Libp2pHostFactory
import foundation.url.protocol.Libp2pPeer
import foundation.url.protocol.Libp2pRpcProtocol.RpcRequest
import foundation.url.protocol.Libp2pRpcProtocol.RpcResponse
import foundation.url.protocol.RpcRequestHandler
import foundation.url.protocol.UrlProtocol
import java.util.concurrent.TimeUnit

/**
 * Two peers in one process exchange a url:// RPC over libp2p on 127.0.0.1: a server host that
 * serves "greeter", and a UrlProtocol client that knows the server as a bootstrap peer.
 */
fun main() {
    // Only "greet" is answered; any other method gets an UNKNOWN_METHOD error response that
    // carries the request's id.
    val greeter = object : RpcRequestHandler {
        override suspend fun handleRequest(request: RpcRequest, effectHandler: EffectPropagator): RpcResponse =
            when (request.method) {
                "greet" -> RpcResponse.success(request.id, mapOf("greeting" to "Hello, ${request.params["name"]}!"))
                else -> RpcResponse.error(request.id, "UNKNOWN_METHOD", "No method ${request.method}")
            }
    }

    // The server peer: listens on a free port of 127.0.0.1 and answers /aicli-rpc requests.
    val server = Libp2pHostFactory.createServerHost(listOf("/ip4/127.0.0.1/tcp/0"), greeter)
    // Started and awaited (at most 10 s) before its addresses are read, because port 0 is only
    // bound to a real free port once the host is listening.
    server.start().get(10, TimeUnit.SECONDS)
    try {
        // The client peer learns where "greeter" is served from its bootstrap peer list.
        val serverPeer = Libp2pPeer.remote(
            peerId = server.peerId.toBase58(),
            multiaddresses = server.listenAddresses().map { it.toString() },
            advertisedServices = listOf("greeter"),
        )
        // With LAN discovery off, the client can reach the server only through the bootstrap peer
        // given here. `use` closes the client before the server stops.
        UrlProtocol(listOf(serverPeer), lanDiscoveryConfig = LanDiscoveryConfig(enabled = false)).use { client ->
            val result = client.sendServiceRpcRequest("url://greeter/", "greet", mapOf("name" to "world"))
            println("url://greeter/ answered: ${result["greeting"]}")
        }
    } finally {
        // Runs in finally so the server host is stopped even when the RPC throws.
        server.stop().get(10, TimeUnit.SECONDS)
    }
}
