package foundation.url.protocol

import io.libp2p.core.P2PChannel
import io.libp2p.core.Stream
import io.libp2p.core.multistream.ProtocolBinding
import io.libp2p.core.multistream.ProtocolDescriptor
import io.netty.handler.codec.LengthFieldBasedFrameDecoder
import io.netty.handler.timeout.ReadTimeoutHandler
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

// Default idle timeout for RPC streams
private const val DEFAULT_RPC_IDLE_TIMEOUT_SECONDS = 120L

/**
 * Unified RPC protocol binding.
 *
 * It uses the ProtocolBinding<Controller> interface which provides:
 * - Initiator/responder separation
 * - NoOpRpcController for responder mode
 *
 * Supports multiple protocol versions:
 * - 1.1.0: Attachment-aware framing
 * - 1.0.0 (legacy): Length-prefixed frame decoder with a 10,000,000 byte limit
 *
 * @param requestHandler Handler for incoming RPC requests
 * @param gossipHandler Optional handler for incoming gossip messages
 * @param idleTimeoutSeconds Stream idle timeout
 * @param onDirectPeerContact Optional callback passed to the server message handler
 *                            for direct peer contact. If null, no callback is invoked.
 */
public class UnifiedRpcProtocolBinding(
    private val requestHandler: RpcRequestHandler,
    private val gossipHandler: GossipHandler? = null,
    private val idleTimeoutSeconds: Long = DEFAULT_RPC_IDLE_TIMEOUT_SECONDS,
    private val onDirectPeerContact: ((peerId: String) -> Unit)? = null
) : ProtocolBinding<Libp2pRpcController> {

    /**
     * Protocol descriptor with version fallback.
     */
    override val protocolDescriptor: ProtocolDescriptor = ProtocolDescriptor(
        listOf(
            "/aicli-rpc/1.1.0",  // Try new version first
            "/aicli-rpc/1.0.0"   // Fall back to legacy
        )
    )

    override fun initChannel(
        ch: P2PChannel,
        selectedProtocol: String
    ): CompletableFuture<Libp2pRpcController> {
        val stream = ch as? Stream
            ?: return CompletableFuture.failedFuture(
                IllegalArgumentException("Expected Stream")
            )

        // Applied before the role branch, so client and server streams both get write
        // backpressure.
        configureWriteBackpressure(stream)

        // Client streams get no timeout or decoder here; the controller frames messages using
        // selectedProtocol.
        return if (stream.isInitiator) {
            // Client mode: return controller for sending RPC calls
            // Uses selectedProtocol for version-aware message framing
            CompletableFuture.completedFuture(
                NettyStreamController(stream, selectedProtocol)
            )
        } else {
            // Server mode: set up server-side pipeline
            // Idle timeout handler
            stream.pushHandler(ReadTimeoutHandler(idleTimeoutSeconds, TimeUnit.SECONDS))

            // Version-aware frame decoder
            // 1.1.0: Uses AttachmentRpcFrameDecoder
            // 1.0.0: Uses LengthFieldBasedFrameDecoder with a 10,000,000 byte limit
            if (selectedProtocol == "/aicli-rpc/1.1.0") {
                // Handler order matters: the read timeout goes first, then the frame decoder, then
                // the message handler, which receives only whole frames.
                stream.pushHandler(AttachmentRpcFrameDecoder())
            } else {
                // Any protocol other than 1.1.0 takes this legacy path. Its arguments are a
                // 10,000,000 byte max frame, length field at offset 0, 4 bytes long, no
                // adjustment, and strip 4 bytes, so a frame with prefix 5 passes on 5 payload
                // bytes without the prefix.
                stream.pushHandler(LengthFieldBasedFrameDecoder(10_000_000, 0, 4, 0, 4))
            }

            // Server message handler
            stream.pushHandler(RpcServerMessageHandler(
                stream = stream,
                requestHandler = requestHandler,
                gossipHandler = gossipHandler,
                onDirectPeerContact = onDirectPeerContact
            ))

            // No controller needed for server mode
            CompletableFuture.completedFuture(NoOpRpcController)
        }
    }
}
