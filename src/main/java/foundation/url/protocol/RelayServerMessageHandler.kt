package foundation.url.protocol

import io.libp2p.core.Stream
import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.timeout.ReadTimeoutException
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Handler for incoming relay messages on a specific stream.
 *
 * Receives raw [ByteBuf] and copies bytes into a [String], then [JSONObject], before handing the
 * message to a per-stream coroutine. UTF-8 decode completes before the buffer may be returned to Netty.
 *
 * **Dispatch/parse failures:**
 * - Malformed JSON is not dispatched to [RelayService]; it is dropped quietly unless logging.
 */
class RelayServerMessageHandler(
    private val stream: Stream,
    private val sender: RelayMessageSender,
    private val relayService: RelayService
) : SimpleChannelInboundHandler<ByteBuf>() {

    @Volatile
    private var registeredPeerId: String? = null

    @Volatile
    private var channelClosed = false

    // Single-permit dispatcher per stream so launched coroutines drain FIFO.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val dispatcher = Dispatchers.IO.limitedParallelism(1)

    // One scope per handler: sequential queue + disconnect can be reconciled via pendingProcessing
    private val scope = CoroutineScope(dispatcher + SupervisorJob())

    /**
     * Bounded intake: incremented before [channelRead0] launches a coroutine, decremented when that
     * coroutine finishes. Also incremented for forwards scheduled asynchronously by [RelayService]
     * through [inflightForwardSink], so slow sends apply backpressure here.
     */
    private val pendingProcessing = AtomicInteger(0)

    private val inflightForwardSink = object : RelayService.InflightForwardSink {
        override fun beforeAsyncForwardScheduled() {
            pendingProcessing.incrementAndGet()
        }

        override fun afterAsyncForwardCompleted() {
            adjustPendingAndMaybeResume(-1)
        }
    }

    /**
     * Latest context from Netty for channel options (e.g. autoRead toggling for stateful backpressure).
     */
    @Volatile
    private var currentChannelHandlerContext: ChannelHandlerContext? = null

    companion object {
        /**
         * When outstanding async dispatches reach this threshold (counting both launched coroutines and
         * asynchronous forwards), [channelRead0] disables autoRead—stateful Netty backpressure.
         */
        const val MAX_PENDING_PROCESSING_PAUSE_THRESHOLD: Int = 100

        /**
         * When the queue drains to this mark after a pause, autoRead is restored (hysteresis vs the
         * pause threshold).
         */
        const val MAX_PENDING_PROCESSING_RESUME_THRESHOLD: Int = 50
    }

    /** Backlog of queued/deferred inbound dispatches for this stream. */
    fun pendingProcessingCount(): Int = pendingProcessing.get()

    /**
     * Runs on the dispatch coroutine or a forward callback, off the event loop, so autoRead is
     * only restored through the channel's event loop. For example, a backlog of 100 paused at
     * intake resumes once it drains to 50.
     */
    private fun adjustPendingAndMaybeResume(delta: Int) {
        val next = pendingProcessing.addAndGet(delta)
        if (next > MAX_PENDING_PROCESSING_RESUME_THRESHOLD || channelClosed) return
        val ctx = currentChannelHandlerContext ?: return
        val ch = ctx.channel()
        if (ch.config().isAutoRead || !ch.isOpen) return
        ch.eventLoop().execute {
            // Rechecked on the event loop because the channel may have closed, or another
            // decrement may already have resumed reads, between scheduling and running.
            if (channelClosed || ch.config().isAutoRead || !ch.isOpen) return@execute
            ch.config().isAutoRead = true
            ch.read()
        }
    }

    override fun channelRead0(ctx: ChannelHandlerContext, msg: ByteBuf) {
        if (channelClosed) return
        currentChannelHandlerContext = ctx
        val depthBeforeAccept = pendingProcessing.get()
        // A message arriving at the threshold is discarded, not queued; pausing autoRead stops
        // further reads, but this one is lost.
        if (depthBeforeAccept >= MAX_PENDING_PROCESSING_PAUSE_THRESHOLD) {
            val cfg = ctx.channel().config()
            // Pause reads while the dispatch queue is saturated so inbound backs off.
            if (cfg.isAutoRead) {
                cfg.isAutoRead = false
            }
            if (urlProtocolDebugLogging) {
                System.err.println(
                    "[RELAY] Dropping inbound message from ${stream.remotePeerId()}: " +
                        "per-stream pending-processing queue at $depthBeforeAccept (>= ${MAX_PENDING_PROCESSING_PAUSE_THRESHOLD}); " +
                        "autoRead paused"
                )
            }
            return
        }
        // Eager decode: read bytes before the ByteBuf may be recycled by Netty
        val jsonString = msg.toString(StandardCharsets.UTF_8)
        val json = try {
            JSONObject(jsonString)
        } catch (e: JSONException) {
            if (urlProtocolDebugLogging) {
                System.err.println("[RELAY] Ignoring malformed JSON message from ${stream.remotePeerId()}: ${e.message}")
            }
            return
        }
        // Incremented before launch so the pause check on the next read already counts this
        // message even if the coroutine has not started.
        pendingProcessing.incrementAndGet()
        scope.launch {
            try {
                // The dispatcher admits one coroutine at a time, so this read-modify-write of
                // registeredPeerId never races another message on this stream.
                registeredPeerId = relayService.processIncomingMessage(
                    json = json,
                    sender = sender,
                    stream = stream,
                    registeredPeerId = registeredPeerId,
                    inflightSink = inflightForwardSink
                )
            } finally {
                // In finally so a thrown processing error still releases its slot; otherwise the
                // count could stick above the resume mark and reads stay paused.
                adjustPendingAndMaybeResume(-1)
            }
        }
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Stream closed for peer=${stream.remotePeerId()}")
        channelClosed = true
        // Clean up on the stream's coroutine queue, after any pending messages
        scope.launch {
            try {
                // Falls back to the remote peer id when no message ever set registeredPeerId.
                val peerIdToClean = registeredPeerId ?: stream.remotePeerId().toBase58()
                relayService.cleanupStreamRegistration(peerIdToClean, sender)

                sender.close()
            } finally {
                // In finally so the handler is unregistered even if cleanup or close throws.
                relayService.unregisterServerHandler(this@RelayServerMessageHandler)
            }
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        if (cause is ReadTimeoutException) {
            if (urlProtocolDebugLogging) {
                println("[RELAY] Idle timeout for stream from ${stream.remotePeerId()}, closing")
            }
        } else {
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Stream error for peer=${stream.remotePeerId()}: ${cause.message}")
        }
        // Closing leads to channelInactive, which performs the registration cleanup.
        ctx.close()
    }
}
