package foundation.url.protocol

import io.libp2p.core.P2PChannel
import io.libp2p.core.P2PChannelHandler
import io.libp2p.core.Stream
import java.util.concurrent.CompletableFuture

/**
 * Server-side relay channel handler that hands incoming streams to a
 * [DeferredRelayHandler], so streams can be accepted before RelayService exists.
 */
internal class DeferredRelayServerProtocol(
    private val handler: DeferredRelayHandler
) : P2PChannelHandler<Unit> {

    override fun initChannel(ch: P2PChannel): CompletableFuture<Unit> {
        debugLog { "[RELAY-DEBUG] DeferredRelayServerProtocol.initChannel called" }

        // Any channel that is not a Stream is rejected, and its future fails rather than throwing.
        if (ch !is Stream) {
            return CompletableFuture.failedFuture(IllegalArgumentException("Expected Stream"))
        }

        debugLog { "[RELAY-DEBUG] Received stream from peer: ${ch.remotePeerId()}" }

        // Hand off without waiting for the relay service to pick the stream up
        handler.handleStream(ch)
        // The returned future completes at once, even while the stream waits in the queue, so
        // setup never blocks on the relay service.
        return CompletableFuture.completedFuture(Unit)
    }
}
