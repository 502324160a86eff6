package foundation.url.protocol

import io.libp2p.core.P2PChannel
import io.libp2p.core.P2PChannelHandler
import io.libp2p.core.Stream
import java.util.concurrent.CompletableFuture

/**
 * Server-side relay protocol handler.
 *
 * When a peer opens a relay stream, this handler delegates it to [RelayService].
 * Channels that are not streams are rejected.
 */
class RelayServerProtocol(
    private val relayService: RelayService
) : P2PChannelHandler<Unit> {

    /**
     * The returned future fails only for non-stream channels; a stream completes it at once with
     * Unit, after handleIncomingStream returns.
     */
    override fun initChannel(ch: P2PChannel): CompletableFuture<Unit> {
        val stream = ch as? Stream
            ?: return CompletableFuture.failedFuture(IllegalArgumentException("Expected Stream"))
        relayService.handleIncomingStream(stream)
        return CompletableFuture.completedFuture(Unit)
    }
}
