package foundation.url.protocol

import io.libp2p.core.P2PChannel
import io.libp2p.core.P2PChannelHandler
import io.libp2p.core.Stream
import java.util.concurrent.CompletableFuture

/**
 * Unified relay protocol handler.
 *
 * This handler uses the P2PChannelHandler interface and supports
 * both initiator and responder modes on the same protocol path.
 *
 * Features:
 * - Initiator streams get a RelayStreamController for sending relay messages
 * - Responder streams are handed to the DeferredRelayHandler
 *
 * @param handler The DeferredRelayHandler that handles incoming relay streams
 */
public class UnifiedRelayProtocol(
    private val handler: DeferredRelayHandler
) : P2PChannelHandler<RelayMessageSender> {

    /**
     * Completes the stream's future. A channel that is not a Stream yields a failed future rather
     * than throwing, so the caller sees the error through the future.
     */
    override fun initChannel(ch: P2PChannel): CompletableFuture<RelayMessageSender> {
        val stream = ch as? Stream
            ?: return CompletableFuture.failedFuture(
                IllegalArgumentException("Expected Stream")
            )

        // The same protocol path serves both roles; the stream's initiator flag alone decides
        // whether a sender controller is returned or the stream is handed off.
        return if (stream.isInitiator) {
            // Initiator mode: return a controller for this stream immediately
            if (urlProtocolDebugLogging) {
                println("[RELAY-DEBUG] UnifiedRelayProtocol: Initiator mode, returning controller for peer ${stream.remotePeerId()}")
            }
            val controller = RelayStreamController(stream)
            CompletableFuture.completedFuture(controller)
        } else {
            // Responder mode: delegate to handler, which supplies the future
            if (urlProtocolDebugLogging) {
                println("[RELAY-DEBUG] UnifiedRelayProtocol: Responder mode, handling stream from peer ${stream.remotePeerId()}")
            }
            // The handler owns the returned future, so its completion timing is entirely up to the
            // handler.
            handler.handleStream(stream)
        }
    }
}
