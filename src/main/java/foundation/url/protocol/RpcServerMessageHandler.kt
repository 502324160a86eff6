package foundation.url.protocol

import foundation.url.protocol.GossipProtocol.PeerAnnouncement
import foundation.url.protocol.GossipProtocol.PeerExchange
import foundation.url.protocol.GossipProtocol.ServiceAnnouncement
import foundation.url.protocol.GossipProtocol.ServiceQuery
import foundation.url.protocol.GossipProtocol.ServiceQueryResponse
import foundation.url.protocol.GossipProtocol.ServiceWithdrawal
import foundation.url.protocol.GossipProtocol.TldResolverAnnouncement
import foundation.url.protocol.Libp2pRpcProtocol.EffectResponse
import foundation.url.protocol.Libp2pRpcProtocol.ObservableSubscribe
import foundation.url.protocol.Libp2pRpcProtocol.RpcError
import foundation.url.protocol.Libp2pRpcProtocol.RpcRequest
import foundation.url.protocol.Libp2pRpcProtocol.RpcResponse
import foundation.url.protocol.RelayProtocol.RelayAnnouncement
import foundation.url.protocol.RelayProtocol.RelayWithdrawal
import io.libp2p.core.Stream
import io.netty.buffer.ByteBuf
import io.netty.channel.SimpleChannelInboundHandler
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * RPC server-side message handler.
 *
 * Processes incoming RPC and gossip messages on one stream and routes them
 * through the injected [RpcRequestHandler] and [GossipHandler].
 */
class RpcServerMessageHandler(
    private val stream: Stream,
    private val requestHandler: RpcRequestHandler,
    private val gossipHandler: GossipHandler? = null,
    private val onDirectPeerContact: ((String) -> Unit)? = null,
) : SimpleChannelInboundHandler<Any>() {
    /**
     * SupervisorJob keeps one failed request coroutine from cancelling its siblings; the whole
     * scope is cancelled only in cleanup.
     */
    private val rpcScope = CoroutineScope(rpcRequestDispatcher + SupervisorJob())
    private val connectionId: String =
        "libp2p-conn-" + stream.remotePeerId().toBase58().takeLast(8) + '-' + nextServerConnectionId()

    /**
     * Set once when the connection goes away (see [fireCloseListeners]).
     * Also serves as the effect propagator's "still connected" check.
     */
    @Volatile private var connectionClosed = false
    private val closeLock = Any()
    private val closeListeners = mutableListOf<() -> Unit>()

    /**
     * Registers [listener] to run once when this connection closes. If the
     * connection is already closed, fires it immediately instead of
     * registering it.
     */
    private fun registerCloseListener(listener: () -> Unit) {
        // The check and the add happen under one lock so a listener can't slip in after
        // fireCloseListeners has taken its snapshot; such a listener would otherwise never run.
        val alreadyClosed = synchronized(closeLock) {
            if (connectionClosed) {
                true
            } else {
                closeListeners.add(listener)
                false
            }
        }
        // The immediate call runs outside the lock and on the caller's thread, so a listener that
        // registers another listener or takes other locks can't deadlock against closeLock.
        if (alreadyClosed) {
            try {
                listener()
            } catch (e: Exception) {
                if (urlProtocolDebugLogging) System.err.println("[RPC] onClose listener for $connectionId threw on immediate fire: ${e.message}")
            }
        }
    }

    /**
     * Marks the connection closed (only the first call does anything) and
     * runs every registered listener on [closeListenerDispatcher].
     */
    private fun fireCloseListeners() {
        // Flag, snapshot and clear all happen under the lock, so channelInactive and
        // exceptionCaught can both call cleanup and each listener still runs at most once.
        val toFire = synchronized(closeLock) {
            if (connectionClosed) {
                return
            }
            connectionClosed = true
            val snapshot = ArrayList(closeListeners)
            closeListeners.clear()
            snapshot
        }
        // Listeners run on closeListenerDispatcher, not on the event-loop thread that detected the
        // close, and one listener that throws doesn't stop the rest.
        for (listener in toFire) {
            closeListenerDispatcher.execute {
                try {
                    listener()
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) System.err.println("[RPC] onClose listener for $connectionId threw: ${e.message}")
                }
            }
        }
    }

    override fun handlerAdded(ctx: io.netty.channel.ChannelHandlerContext) {
        // The full Base58 id goes to onDirectPeerContact; the log-only peerId keeps just the last
        // 8 characters.
        val fullPeerId = stream.remotePeerId().toBase58()
        onDirectPeerContact?.invoke(fullPeerId)
    }

    override fun channelRead0(ctx: io.netty.channel.ChannelHandlerContext, msg: Any) {
        val message = try {
            // A null from parsing means an unsupported frame type or malformed JSON that was
            // already logged; the frame is dropped and the stream stays open.
            parseInboundMessage(msg) ?: return
        } catch (e: IllegalArgumentException) {
            // A payload that fails protocol validation (e.g. an unknown
            // message type) is dropped and logged; the stream keeps being
            // served instead of being torn down for one message.
            if (urlProtocolDebugLogging) System.err.println("[RPC] Ignoring unknown message type from $peerId: ${e.message}")
            return
        } catch (e: org.json.JSONException) {
            // Same: a single malformed payload shouldn't tear down the
            // whole session.
            if (urlProtocolDebugLogging) System.err.println("[RPC] Ignoring malformed message from $peerId: ${e.message}")
            return
        }

        when (message) {
            is RpcRequest -> rpcScope.launch {
                val response = try {
                    requestHandler.handleRequest(message, effectPropagator)
                } catch (_: java.util.concurrent.CancellationException) {
                    return@launch
                } catch (e: Exception) {
                    // A throwing handler is reported back to the requester
                    // as an INTERNAL_ERROR response instead of leaving it to
                    // time out without context.
                    if (urlProtocolDebugLogging) System.err.println("[RPC] Request handler threw for ${message.method} from $peerId: ${e.message}")
                    RpcResponse(
                        message.id,
                        null,
                        RpcError(
                            "INTERNAL_ERROR",
                            "Internal server error: ${e.javaClass.simpleName}: ${e.message}",
                        ),
                    )
                }
                try {
                    // A streaming bytecode result is written only when there is no error; any
                    // error response goes out as plain JSON.
                    val streamingResponse = response.result as? StreamingBytecodeResponse
                    val delivered = if (streamingResponse != null && response.error == null) {
                        writeStreamingBytecodeMessageReturningDelivered(stream, streamingResponse)
                    } else {
                        writeRpcMessageReturningDelivered(stream, response.toJson())
                    }
                    // An undelivered reply closes the substream, so the caller fails fast instead
                    // of waiting out its invocation timeout.
                    if (!delivered) {
                        if (urlProtocolDebugLogging) System.err.println(
                            "[RPC] Awaited response for ${message.method} to $peerId was dropped " +
                                "(connection unwritable); closing substream so the caller fast-fails " +
                                "instead of blocking its full invocation timeout"
                        )
                        closeStreamQuietly()
                    }
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) System.err.println("[RPC] Failed to send response for ${message.method} to $peerId: ${e.message}")
                }
            }
            is ObservableSubscribe -> {
                // Not handled here; the stream is left open.
            }
            is EffectResponse -> {
                effectPropagator.handleEffectResponse(message)
            }
            is ServiceAnnouncement -> {
                // One-shot message: handle, then close.
                try {
                    gossipHandler?.onServiceAnnouncement(message)
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) System.err.println("[GOSSIP] onServiceAnnouncement handler threw for ${message.serviceUrl} from $peerId: ${e.message}")
                }
                closeStreamQuietly()
            }
            is ServiceWithdrawal -> {
                if (urlProtocolDebugLogging) println(
                    "[DIRECT-GOSSIP] Received service withdrawal via direct connection: '${message.serviceIdentifier}' from ${peerId}"
                )
                try {
                    gossipHandler?.onServiceWithdrawal(message)
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) System.err.println("[GOSSIP] onServiceWithdrawal handler threw for ${message.serviceIdentifier} from $peerId: ${e.message}")
                }
                closeStreamQuietly()
            }
            is ServiceQuery -> {
                // A throwing or missing gossip handler still gets a response, with an empty match
                // list, so the querier isn't left waiting.
                val matches = try {
                    gossipHandler?.onServiceQuery(message) ?: emptyList()
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) System.err.println("[GOSSIP] onServiceQuery handler threw for pattern=${message.servicePattern} from $peerId: ${e.message}")
                    emptyList()
                }
                val response = ServiceQueryResponse(message.id, matches)
                // The reply is written before the close; swapping the two would close the stream
                // with no answer sent.
                writeRpcMessage(stream, response.toJson())
                closeStreamQuietly()
            }
            is PeerExchange -> {
                if (message.isRequest) {
                    // Request from remote: apply their peers and reply with
                    // ours on the dedicated request dispatcher;
                    // handlePeerExchangeRequest closes the stream itself.
                    rpcScope.launch(peerExchangeRequestDispatcher) {
                        handlePeerExchangeRequest(message)
                    }
                } else {
                    // Response from remote - they're sending us their peers.
                    // Applied off-thread on the shared gossipFollowUpScope.
                    val peersToProcess = message.peers
                    // Peers from a response are applied asynchronously; the stream is closed right
                    // away below and doesn't wait for them.
                    gossipFollowUpScope.launch {
                        try {
                            gossipHandler?.onPeersReceived(peersToProcess)
                        } catch (e: Exception) {
                            if (urlProtocolDebugLogging) System.err.println("[GOSSIP] onPeersReceived handler threw from $peerId: ${e.message}")
                        }
                    }
                }
                // Responses are closed here; requests are closed by
                // handlePeerExchangeRequest after the reply is written.
                if (!message.isRequest) closeStreamQuietly()
            }
            is PeerAnnouncement -> {
                // Same one-shot-then-close pattern as ServiceAnnouncement
                // above.
                try {
                    gossipHandler?.onPeerAnnouncement(message)
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) System.err.println("[GOSSIP] onPeerAnnouncement handler threw from $peerId: ${e.message}")
                }
                closeStreamQuietly()
            }
            is TldResolverAnnouncement -> {
                try {
                    gossipHandler?.onTldResolverAnnouncement(message)
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) System.err.println("[GOSSIP] onTldResolverAnnouncement handler threw for ${message.descriptor.tld} from $peerId: ${e.message}")
                }
                closeStreamQuietly()
            }
            is RelayAnnouncement -> {
                // Same one-shot-then-close pattern as ServiceAnnouncement/TldResolverAnnouncement above.
                try {
                    gossipHandler?.onRelayAnnouncement(message)
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) System.err.println("[GOSSIP] onRelayAnnouncement handler threw from $peerId: ${e.message}")
                }
                closeStreamQuietly()
            }
            is RelayWithdrawal -> {
                // Companion to RelayAnnouncement above.
                // Same one-shot-then-close pattern.
                try {
                    gossipHandler?.onRelayWithdrawal(message)
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) System.err.println("[GOSSIP] onRelayWithdrawal handler threw from $peerId: ${e.message}")
                }
                closeStreamQuietly()
            }
            is LinkStateAdvertisement -> {
                try {
                    gossipHandler?.onLinkStateAdvertisement(message)
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) System.err.println("[GOSSIP] onLinkStateAdvertisement handler threw from $peerId: ${e.message}")
                }
                closeStreamQuietly()
            }
            else -> {
                // Any other parsed message type is treated as one-shot and closed, so unhandled
                // streams don't stay open.
                closeStreamQuietly()
            }
        }
    }

    /**
     * Parses one inbound frame — either a [Libp2pRpcProtocol.MessageFrame]
     * or a single JSON [ByteBuf] frame. Returns null for any other message
     * and for malformed JSON.
     */
    private fun parseInboundMessage(msg: Any): Any? = when (msg) {
        is Libp2pRpcProtocol.MessageFrame -> Libp2pRpcProtocol.parseMessage(msg.json, msg.attachments)
        is ByteBuf -> {
            val jsonString = msg.toString(StandardCharsets.UTF_8)
            val json = try {
                JSONObject(jsonString)
            } catch (e: org.json.JSONException) {
                // Drop this one bad message but keep serving the stream.
                if (urlProtocolDebugLogging) System.err.println("[RPC] Ignoring malformed JSON message from $peerId: ${e.message}")
                return null
            }
            Libp2pRpcProtocol.parseMessage(json)
        }
        else -> null
    }

    /**
     * Handles a [PeerExchange] request: applies the requester's peers before
     * snapshotting this node's own peers for the reply, then closes the
     * stream.
     */
    private fun handlePeerExchangeRequest(message: PeerExchange) {
        // If applying the peer list throws, close *without writing any response*,
        // so the requester observes failure rather than a false success.
        try {
            // The requester's peers are applied before this node's own list is read, so the reply
            // can already include them.
            gossipHandler?.onPeersReceived(message.peers)
        } catch (e: Exception) {
            if (urlProtocolDebugLogging) System.err.println("[GOSSIP] onPeersReceived handler threw while applying PeerExchange request from $peerId; closing without success ack: ${e.message}")
            closeStreamQuietly()
            return
        }

        // A failure while reading our own peers is not fatal: an empty list is still sent as a
        // valid reply.
        val ourPeers = try {
            gossipHandler?.onPeerExchangeRequest() ?: emptyList()
        } catch (e: Exception) {
            if (urlProtocolDebugLogging) System.err.println("[GOSSIP] onPeerExchangeRequest handler threw from $peerId: ${e.message}")
            emptyList()
        }
        val response = PeerExchange(
            message.id,
            ourPeers,
            false,
        )
        val delivered = try {
            writeRpcMessageReturningDelivered(stream, response.toJson())
        } catch (e: Exception) {
            if (urlProtocolDebugLogging) System.err.println("[GOSSIP] Failed to write PeerExchange response to $peerId: ${e.message}")
            false
        }
        if (!delivered) {
            if (urlProtocolDebugLogging) System.err.println(
                "[GOSSIP] PeerExchange response to $peerId was dropped because the stream was " +
                    "unwritable; closing so the requester observes failure instead of a false success"
            )
        }
        // The stream is closed on every path, whether or not the reply was delivered.
        closeStreamQuietly()
    }

    private fun closeStreamQuietly() {
        try {
            stream.close()
        } catch (_: Exception) {
            // Stream may already be closed
        }
    }

    /**
     * channelInactive and exceptionCaught can both run for the same stream; cleanup is idempotent
     * because fireCloseListeners acts only once and cancelling the scope twice has no further
     * effect.
     */
    override fun channelInactive(ctx: io.netty.channel.ChannelHandlerContext) {
        cleanup()
    }

    override fun exceptionCaught(ctx: io.netty.channel.ChannelHandlerContext, cause: Throwable) {
        if (cause is io.netty.handler.timeout.ReadTimeoutException) {
            if (urlProtocolDebugLogging) println("[RPC] Idle timeout for stream from $peerId, closing")
        } else {
            if (urlProtocolDebugLogging) System.err.println("[RPC] Exception on stream from $peerId: ${cause.message}")
        }
        // Any exception, including a read idle timeout, closes the channel; no message-level
        // recovery is attempted at this point.
        ctx.close()
        cleanup()
    }

    private fun cleanup() {
        // Fire close listeners before tearing down the scope itself.
        fireCloseListeners()
        // The scope is cancelled after the close flag is set, so an in-flight request that is
        // cancelled sees the effect propagator report the connection as gone.
        rpcScope.cancel()
    }

    /**
     * Lazy, and limited to the last 8 characters, because it is only used in log lines.
     */
    private val peerId by lazy { stream.remotePeerId().toBase58().takeLast(8) }

    /**
     * This is declared after the init-time fields it reads (stream, connectionId). The liveness
     * check reads the volatile connectionClosed, and close hooks go through registerCloseListener,
     * so they fire even if registered after close.
     */
    private val effectPropagator = ControllerEffectPropagator(
        { json -> writeRpcMessageReturningDelivered(stream, json) },
        connectionId,
        { !connectionClosed },
        ::registerCloseListener,
        stream.remotePeerId().toBase58(),
    )
}
