package foundation.url.protocol

import io.libp2p.core.Stream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Deferred relay handler that forwards to a RelayService once available.
 *
 * Any streams that arrive before the RelayService is set are queued and
 * processed when [setRelayService] is called.
 */
public class DeferredRelayHandler {
    private val lock = ReentrantLock()
    private var relayService: RelayService? = null
    private val pendingStreams = ConcurrentLinkedQueue<Pair<Stream, CompletableFuture<RelayMessageSender>>>()

    /**
     * Set the RelayService to forward streams to.
     * Any queued streams will be processed immediately.
     */
    public fun setRelayService(service: RelayService) {
        // Only the assignment is locked; streams that arrive after this point go straight to the
        // service and are not queued.
        lock.withLock {
            relayService = service
        }

        // Process any queued streams
        while (true) {
            // A stream queued by a caller that read a null service just before the assignment may
            // be offered after this drain ends; it then stays pending.
            val (stream, future) = pendingStreams.poll() ?: break
            try {
                // A failure completes only that stream's future, and the drain goes on with the
                // rest.
                val sender = service.handleIncomingStream(stream)
                future.complete(sender)
            } catch (e: Exception) {
                future.completeExceptionally(e)
            }
        }
    }

    /**
     * Handle an incoming stream by forwarding to RelayService.
     */
    public fun handleStream(stream: Stream): CompletableFuture<RelayMessageSender> {
        debugLog { "[RELAY-DEBUG] DeferredRelayHandler.handleStream called, remotePeer=${stream.remotePeerId()}" }

        // The lock is released manually on the forwarding branch, so the finally block unlocks
        // only if it is still held.
        lock.lock()
        try {
            val service = relayService
            return if (service != null) {
                // Forward outside the lock
                lock.unlock()
                debugLog { "[RELAY-DEBUG] Forwarding to RelayService.handleIncomingStream" }
                // If handleIncomingStream throws, the exception reaches the caller directly
                // instead of a failed future.
                CompletableFuture.completedFuture(service.handleIncomingStream(stream))
            } else {
                debugLog { "[RELAY-DEBUG] No RelayService yet, queuing stream" }
                // Queue for later processing
                val future = CompletableFuture<RelayMessageSender>()
                pendingStreams.offer(stream to future)
                future
            }
        } finally {
            if (lock.isHeldByCurrentThread) {
                lock.unlock()
            }
        }
    }
}
