/*
 * Runs request/response calls over one controller connection. sendRequest stores a latch under the
 * request id, writes the framed JSON and waits up to 30 seconds. A daemon reader thread, started
 * when the object is built, reads incoming frames and releases the latch whose id matches. The
 * closed flag and pendingRequests map are shared by callers and the reader. When the reader stops,
 * it marks the stream closed and fails every request still waiting. close() marks the stream
 * closed, closes the controller only once and interrupts the reader.
 */
package foundation.url.protocol

import foundation.url.protocol.Libp2pRpcProtocol.RpcRequest
import foundation.url.protocol.Libp2pRpcProtocol.RpcResponse
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.json.JSONObject

class Libp2pRpcStream(
    private val controller: Libp2pRpcController,
    override val remotePeerId: String,
    override val serviceIdentifier: String,
    private val headers: Map<String, String> = emptyMap()
) : RpcStream {

    private val closed = AtomicBoolean(false)
    /**
     * Set by the first close() alone, so a close after the reader loop set closed still closes
     * the controller.
     */
    private val released = AtomicBoolean(false)
    /**
     * Keyed by request id. An entry lives only while its sender waits: the sender removes it on
     * return, and the reader clears all entries on shutdown.
     */
    private val pendingRequests = ConcurrentHashMap<String, PendingRequest>()
    
    private data class PendingRequest(
        val latch: CountDownLatch,
        val response: AtomicReference<RpcResponse?> = AtomicReference(null)
    )
    
    /**
     * This thread starts during construction. closed, released and pendingRequests are declared
     * above it, so they are already set when the loop first reads them. Being a daemon, it does
     * not keep the JVM running.
     */
    private val readerThread = thread(
        isDaemon = true,
        name = "Libp2pRpcStream-Reader"
    ) {
        runReaderLoop()
    }

    override val input: InputStream get() = controller.input
    override val output: OutputStream get() = controller.output

    override val isOpen: Boolean
        get() = !closed.get()

    /**
     * Failures come back as error responses rather than exceptions. INTERNAL_ERROR covers a closed
     * stream or a failed write, and TIMEOUT covers no answer within 30 seconds.
     */
    override fun sendRequest(request: RpcRequest): RpcResponse {
        if (closed.get()) {
            return RpcResponse.error(
                requestId = request.id,
                errorCode = "INTERNAL_ERROR",
                errorMessage = "Stream closed"
            )
        }

        val pending = PendingRequest(latch = CountDownLatch(1))
        pendingRequests[request.id] = pending

        // The reader may have shut down between the first check and registration.
        if (closed.get()) {
            pendingRequests.remove(request.id)
            return RpcResponse.error(
                requestId = request.id,
                errorCode = "INTERNAL_ERROR",
                errorMessage = "Stream closed"
            )
        }

        try {
            // Locking the shared output stream keeps frames from concurrent callers from
            // interleaving on the wire.
            synchronized(controller.output) {
                val attachments = mutableListOf<ByteArray>()
                // A 1.0.0 stream is framed by length alone, so its bytes go inline as base64.
                val requestJson = request.toJson(attachments.takeIf { controller.negotiatedProtocolId != Libp2pRpcProtocol.PROTOCOL_ID })
                Libp2pRpcProtocol.writeMessage(controller.output, requestJson, attachments)
            }

            // The reader stores the response before counting down, so a true result here means the
            // response is already visible.
            val completed = pending.latch.await(30, TimeUnit.SECONDS)
            return if (completed) {
                pending.response.get() ?: RpcResponse.error(
                    requestId = request.id,
                    errorCode = "INTERNAL_ERROR",
                    errorMessage = "Response was null"
                )
            } else {
                // A response that arrives after this finds no entry and is dropped by
                // handleIncomingMessage.
                pendingRequests.remove(request.id)
                RpcResponse.error(
                    requestId = request.id,
                    errorCode = "TIMEOUT",
                    errorMessage = "Request timed out after 30 seconds"
                )
            }
        } catch (e: IOException) {
            pendingRequests.remove(request.id)
            return RpcResponse.error(
                requestId = request.id,
                errorCode = "INTERNAL_ERROR",
                errorMessage = "Failed to send request: ${e.message}"
            )
        } finally {
            pendingRequests.remove(request.id)
        }
    }

    /**
     * Delegates to the blocking call, so the coroutine's thread is held for up to 30 seconds.
     */
    override suspend fun sendRequestAsync(request: RpcRequest): RpcResponse {
        return sendRequest(request)
    }

    private fun runReaderLoop() {
        try {
            while (!closed.get()) {
                try {
                    // Blocks until a whole frame, meaning JSON plus any attachments, has been read
                    // from the controller input.
                    val frame = Libp2pRpcProtocol.readMessageFrameFromStream(controller.input)
                    handleIncomingMessage(frame.json, frame.attachments)
                } catch (_: EOFException) {
                    break
                } catch (_: IOException) {
                    // An IOException while open ends the loop. Once closed is set, the while check
                    // ends it instead.
                    if (!closed.get()) break
                }
            }
        } finally {
            // Fail every request still waiting without a response so callers do not block until
            // timeout; an answer that already arrived is kept.
            closed.set(true)
            // compareAndSet(null, ...) leaves in place any response the reader already stored, so
            // that caller still gets the real answer.
            pendingRequests.forEach { (id, pending) ->
                pending.response.compareAndSet(
                    null,
                    RpcResponse.error(
                        requestId = id,
                        errorCode = "INTERNAL_ERROR",
                        errorMessage = "Stream closed"
                    )
                )
                pending.latch.countDown()
            }
            pendingRequests.clear()
        }
    }

    private fun handleIncomingMessage(json: JSONObject, attachments: List<ByteArray>) {
        // Only frames of type "response" are handled. Other types, and responses whose id has no
        // waiting entry, are ignored.
        val messageType = json.optString("type", "")
        
        if (messageType == "response") {
            val responseId = json.optString("id", "")
            val pending = pendingRequests[responseId]
            if (pending != null) {
                val response = RpcResponse.fromJson(json, attachments)
                pending.response.set(response)
                pending.latch.countDown()
            }
        }
    }

    /**
     * closed is set before the once-only release, so a close that follows the reader's shutdown
     * still stops new requests. Exceptions from controller.close() are swallowed so the interrupt
     * still runs.
     */
    override fun close() {
        closed.set(true)
        if (released.compareAndSet(false, true)) {
            try {
                controller.close()
            } catch (e: Exception) {
            }
            readerThread.interrupt()
        }
    }

}
