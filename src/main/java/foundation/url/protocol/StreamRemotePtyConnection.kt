/*
 * Carries a request/response protocol over one input and one output stream. A daemon reader thread
 * decodes each incoming message and dispatches it. Responses release the caller blocked in
 * sendRequest, effect requests go to the optional handler, and invalidations go to the registered
 * callback. Every write takes the output stream's monitor so that frames from caller threads and
 * from the reader thread never interleave. close can be reached from callers or from the reader's
 * exit path; it runs once, wakes all waiters and closes both streams.
 */
package foundation.url.protocol

import foundation.url.protocol.Libp2pRpcProtocol.EffectRequest
import foundation.url.protocol.Libp2pRpcProtocol.EffectResponse
import foundation.url.protocol.Libp2pRpcProtocol.ObservableInvalidation
import foundation.url.protocol.Libp2pRpcProtocol.ObservableSubscribe
import foundation.url.protocol.Libp2pRpcProtocol.ObservableValue
import foundation.url.protocol.Libp2pRpcProtocol.RpcRequest
import foundation.url.protocol.Libp2pRpcProtocol.RpcResponse
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * RemotePtyConnection implementation using streams.
 */
internal class StreamRemotePtyConnection(
    private val input: InputStream,
    private val output: OutputStream,
    private val effectHandler: RemoteEffectHandler? = null
) : RemotePtyConnection {

    /**
     * Set once by close; sendRequest and the reader loop check it to stop early.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Keyed by request id, and an entry lives only while its caller is waiting.
     */
    private val pendingRequests = ConcurrentHashMap<String, PendingRequest>()
    private val readerThread: Thread
    /**
     * Written by caller threads but invoked on the reader thread.
     */
    private var invalidationCallback: ((Long) -> Unit)? = null

    private data class PendingRequest(
        val latch: CountDownLatch,
        val response: AtomicReference<RpcResponse?> = AtomicReference(null)
    )

    init {
        /**
         * Started from the constructor, so messages are read as soon as the object exists; being a
         * daemon, it does not keep the JVM alive.
         */
        readerThread = thread(name = "RemotePtyConnection-Reader", isDaemon = true) {
            runReaderLoop()
        }
    }

    override fun sendRequest(method: String, params: Map<String, Any?>): RpcResponse {
        if (closed.get()) {
            return RpcResponse.error("", "INTERNAL_ERROR", "Connection closed")
        }

        val requestId = Libp2pRpcProtocol.nextRequestId()
        val request = RpcRequest(requestId, method, params)

        val pending = PendingRequest(CountDownLatch(1))
        // Registered before the request is written, so that a fast response always finds its
        // entry.
        pendingRequests[requestId] = pending

        // close() may have released and cleared the entries between the first check and
        // registration.
        if (closed.get()) {
            pendingRequests.remove(requestId)
            return RpcResponse.error(requestId, "INTERNAL_ERROR", "Connection closed")
        }

        try {
            // Locking the output stream keeps this frame from interleaving with subscription
            // messages or with effect responses written by the reader thread.
            synchronized(output) {
                Libp2pRpcProtocol.writeMessage(output, request.toJson())
            }

            // Wait for response (with timeout)
            val received = pending.latch.await(30, TimeUnit.SECONDS)
            // After a timeout the entry is gone, so a late response finds no match and is dropped.
            if (!received) {
                pendingRequests.remove(requestId)
                return RpcResponse.error(requestId, "TIMEOUT", "Request timed out")
            }

            // The response is null when close released the latch without storing anything, which
            // yields "No response received".
            return pending.response.get()
                ?: RpcResponse.error(requestId, "INTERNAL_ERROR", "No response received")
        } finally {
            pendingRequests.remove(requestId)
        }
    }

    /**
     * Blocks the calling coroutine's thread for up to the same 30-second wait.
     */
    override suspend fun sendRequestAsync(method: String, params: Map<String, Any?>): RpcResponse {
        return sendRequest(method, params)
    }

    override fun subscribeToInvalidations(onInvalidation: (Long) -> Unit) {
        invalidationCallback = onInvalidation

        val requestId = Libp2pRpcProtocol.nextRequestId()
        val subscribe = ObservableSubscribe(id = requestId, observableId = "status")

        synchronized(output) {
            Libp2pRpcProtocol.writeMessage(output, subscribe.toJson())
        }
    }

    override fun unsubscribeFromInvalidations() {
        invalidationCallback = null

        val json = JSONObject().apply {
            put("type", "observable_unsubscribe")
            put("observableId", "status")
        }

        synchronized(output) {
            Libp2pRpcProtocol.writeMessage(output, json)
        }
    }

    override fun close() {
        // getAndSet lets only the first call proceed, even when a caller and the reader's finally
        // block both reach this point.
        if (closed.getAndSet(true)) return

        readerThread.interrupt()

        // Release any pending requests
        pendingRequests.values.forEach { it.latch.countDown() }
        pendingRequests.clear()

        try { input.close() } catch (e: Exception) {}
        try { output.close() } catch (e: Exception) {}
    }

    private fun runReaderLoop() {
        try {
            while (!closed.get() && !Thread.currentThread().isInterrupted) {
                val json = Libp2pRpcProtocol.readMessage(input)
                processMessage(json)
            }
        } catch (e: EOFException) {
            // Stream ended
        } catch (e: InterruptedException) {
            // Reader thread interrupted
        } catch (e: Exception) {
            // Waiting callers get the cause instead of a bare no-response error.
            if (!closed.get()) {
                // Stores the error without counting down the latch; the close in finally then
                // releases the waiters, so they see this cause. compareAndSet keeps any response
                // that was already stored.
                pendingRequests.forEach { (id, pending) ->
                    pending.response.compareAndSet(null, RpcResponse.error(id, "INTERNAL_ERROR", "Connection failed: ${e.message}"))
                }
            }
        } finally {
            // Whatever ends the loop, this releases blocked callers and marks the connection
            // closed.
            close()
        }
    }

    private fun processMessage(json: JSONObject) {
        when (val msg = Libp2pRpcProtocol.parseMessage(json)) {
            is RpcResponse -> {
                // Ids that no longer have an entry, because they timed out or were released, are
                // ignored.
                val pending = pendingRequests[msg.id]
                if (pending != null) {
                    pending.response.set(msg)
                    pending.latch.countDown()
                }
            }

            is EffectRequest -> {
                handleEffectRequest(msg)
            }

            is ObservableInvalidation -> {
                // Runs on the reader thread, so a slow callback delays all further message
                // processing.
                invalidationCallback?.invoke(msg.timestamp)
            }

            is ObservableValue -> {
                // Observable values are ignored
            }
        }
    }

    /**
     * Handle an effect request from a remote PTY.
     *
     * Routes the effect to the RemoteEffectHandler and sends back a response
     * if the effect expects one.
     */
    private fun handleEffectRequest(request: EffectRequest) {
        // Notifications get no reply. For requests a reply is always written, with handled set to
        // false when there is no handler or the handler returns null.
        if (request.isNotification) {
            // Fire-and-forget notification
            effectHandler?.handleNotificationEffect(request.effectType, request.effectData)
        } else {
            // Request-response effect
            val result = effectHandler?.handleRequestEffect(request.effectType, request.effectData)
            val response = EffectResponse(
                id = request.id,
                handled = result != null,
                result = result
            )
            // Written from the reader thread under the same lock that senders use.
            synchronized(output) {
                Libp2pRpcProtocol.writeMessage(output, response.toJson())
            }
        }
    }
}
