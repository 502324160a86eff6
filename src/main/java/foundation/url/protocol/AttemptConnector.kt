/*
 * Turns a reachability result for one bootstrap peer address into a pending relay connection. If
 * the address is reachable, it parses the address and opens a stream to the remote peer under the
 * relay protocol id. It then records the raw stream future in the shared holder and maps the
 * stream's controller into a connection for the peer. If the address is unreachable, or opening
 * throws, it returns an already-failed future.
 */
package foundation.url.protocol

import io.libp2p.core.PeerId
import io.libp2p.core.Stream
import io.libp2p.core.multiformats.Multiaddr
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.atomic.AtomicReference

/**
 * Opens a relay stream on one address of a bootstrap peer once its reachability is known.
 */
private class AttemptConnector(
    private val multiaddr: String,
    private val relay: RelayService,
    private val remotePeerId: PeerId,
    private val streamHolder: AtomicReference<CompletableFuture<Stream>>,
    private val reachabilityTimeoutMs: Int,
    private val peer: BootstrapPeer
) : (Boolean) -> CompletionStage<RelayConnection> {
    override fun invoke(
        reachable: Boolean
    ): CompletionStage<RelayConnection> = if (reachable) {
        try {
            val ma = Multiaddr(multiaddr)
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Opening stream to $remotePeerId at $ma using protocol /urlresolver-relay/1.0.0")
            val stream = relay.host.newStream<RelayMessageSender>(listOf("/urlresolver-relay/1.0.0"), remotePeerId, ma)
            // Set before the controller completes, so any code sharing this holder can reach and
            // close the raw stream.
            streamHolder.set(stream.stream)
            stream.controller
                .thenApply(RelayConnectionFactory(peer))
        } catch (e: Exception) {
            // A thrown parse or open error becomes a failed stage instead of escaping invoke.
            CompletableFuture<RelayConnection>().also { failed ->
                failed.completeExceptionally(e)
            }
        }
    } else {
        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Address not reachable within ${reachabilityTimeoutMs}ms: $multiaddr")
        CompletableFuture<RelayConnection>().also { failed ->
            failed.completeExceptionally(
                IllegalStateException("relay address $multiaddr did not answer a TCP connect within ${reachabilityTimeoutMs}ms")
            )
        }
    }
}
