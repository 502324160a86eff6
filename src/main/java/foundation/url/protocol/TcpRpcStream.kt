package foundation.url.protocol

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * RpcStream implementation for direct TCP streams.
 *
 * Handles request-response multiplexing over a TCP connection via a background
 * reader thread that dispatches incoming responses to waiting callers.
 */
class TcpRpcStream internal constructor(
    private val socket: Socket,
    override val remotePeerId: String,
    override val serviceIdentifier: String,
) : RpcStream {

    private data class PendingRequest(
        val latch: CountDownLatch,
        val response: AtomicReference<Libp2pRpcProtocol.RpcResponse?> = AtomicReference(null),
    )

    private val closed = AtomicBoolean(false)
    private val pendingRequests = ConcurrentHashMap<String, PendingRequest>()
    private val rawRequestIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val socketInput: InputStream = socket.getInputStream()
    private val socketOutput: OutputStream = socket.getOutputStream()

    /** Background thread reading response frames from the socket. */
    private val readerThread: Thread = thread(
        start = true,
        name = "TcpRpcStream-Reader-${socket.getPort()}",
        isDaemon = true,
    ) {
        runReaderLoop()
    }

    override val input: InputStream get() = socketInput

    override val output: OutputStream get() = socketOutput

    override val isOpen: Boolean get() = !closed.get() && !socket.isClosed

    override fun sendRequest(request: Libp2pRpcProtocol.RpcRequest): Libp2pRpcProtocol.RpcResponse {
        if (closed.get() || socket.isClosed) {
            return Libp2pRpcProtocol.RpcResponse.error(
                request.id,
                "INTERNAL_ERROR",
                "Stream closed",
            )
        }

        val pending = PendingRequest(CountDownLatch(1))
        // The entry must be registered before the request is written, so a fast response arriving
        // on the reader thread finds a waiter instead of being dropped.
        pendingRequests[request.id] = pending

        // Re-check after publishing to narrow race with close()
        if (closed.get()) {
            pendingRequests.remove(request.id)
            return Libp2pRpcProtocol.RpcResponse.error(
                request.id,
                "INTERNAL_ERROR",
                "Stream closed",
            )
        }

        try {
            try {
                // Writes are serialized on the output stream so frames from concurrent callers
                // never interleave on the wire.
                synchronized(socketOutput) {
                    val binaryData = mutableListOf<ByteArray>()
                    val requestJson = request.toJson(binaryData)
                    Libp2pRpcProtocol.writeMessage(socketOutput, requestJson, binaryData)
                }
            } catch (e: IOException) {
                pendingRequests.remove(request.id)
                return Libp2pRpcProtocol.RpcResponse.error(
                    request.id,
                    "INTERNAL_ERROR",
                    "Failed to send request: ${e.message}",
                )
            }

            // Returns false after REQUEST_TIMEOUT_SECONDS (30) if neither a response nor the
            // closing drain counted the latch down.
            if (pending.latch.await(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // Set before countDown on every path, so null here only if the response itself
                // parsed to null.
                return pending.response.get()
                    ?: Libp2pRpcProtocol.RpcResponse.error(
                        request.id,
                        "INTERNAL_ERROR",
                        "Response was null",
                    )
            } else {
                pendingRequests.remove(request.id)
                return Libp2pRpcProtocol.RpcResponse.error(
                    request.id,
                    "TIMEOUT",
                    "Request timed out after ${REQUEST_TIMEOUT_SECONDS} seconds",
                )
            }
        } finally {
            // Always clean up the pending entry
            pendingRequests.remove(request.id)
        }
    }

    override fun sendRequestRaw(request: Libp2pRpcProtocol.RpcRequest): Libp2pRpcProtocol.RpcResponse {
        // Marks the id before sending so the reader thread, seeing it on arrival, keeps binary
        // attachments as base64 in the raw JSON instead of decoded bytes.
        rawRequestIds.add(request.id)
        try {
            return sendRequest(request)
        } finally {
            rawRequestIds.remove(request.id)
        }
    }

    override suspend fun sendRequestAsync(request: Libp2pRpcProtocol.RpcRequest): Libp2pRpcProtocol.RpcResponse {
        // TCP socket I/O is blocking; delegate to sync implementation
        return sendRequest(request)
    }

    /**
     * Background loop that reads frames via readMessageFrameFromStream and
     * dispatches responses to waiting callers.
     */
    private fun runReaderLoop() {
        try {
            while (!closed.get() && !socket.isClosed) {
                val frame = try {
                    Libp2pRpcProtocol.readMessageFrameFromStream(socketInput)
                } catch (e: EOFException) {
                    break
                } catch (e: IOException) {
                    // An IOException during an orderly close ends the loop through the while
                    // condition; otherwise any read failure ends the stream.
                    if (!closed.get()) break
                    continue
                }
                handleIncomingMessage(frame.json, frame.attachments)
            }
        } finally {
            // Any exit, including an unexpected exception from handling a frame, marks the stream
            // closed and wakes every waiter that has no response yet with a "Stream closed" error
            // rather than leaving it to time out; an answer that already arrived is kept.
            closed.set(true)
            for ((id, pending) in pendingRequests) {
                pending.response.compareAndSet(null, Libp2pRpcProtocol.RpcResponse.error(
                    id,
                    "INTERNAL_ERROR",
                    "Stream closed",
                ))
                pending.latch.countDown()
            }
            pendingRequests.clear()
        }
    }

    private fun handleIncomingMessage(json: JSONObject, attachments: List<ByteArray>) {
        val type = json.optString("type", "")
        if (type == "response") {
            val id = json.optString("id", "")
            // Responses for unknown, timed-out or already-removed ids are silently discarded;
            // messages of other types are ignored.
            val pending = pendingRequests[id] ?: return
            val response = if (id in rawRequestIds) {
                Libp2pRpcProtocol.resolveBinaryRefsToBase64(json, attachments)
                Libp2pRpcProtocol.RpcResponse.fromJsonRaw(json)
            } else {
                Libp2pRpcProtocol.RpcResponse.fromJson(json, attachments)
            }
            pending.response.set(response)
            pending.latch.countDown()
        }
    }

    override fun close() {
        // compareAndSet makes close idempotent; closing the socket unblocks the reader's pending
        // read so its finally block can release waiters. A socket left open by a reader that
        // ended on its own is closed as well.
        if (closed.compareAndSet(false, true) || !socket.isClosed) {
            try { socket.close() } catch (_: Exception) {}
            readerThread.interrupt()
        }
    }

    companion object {
        private const val REQUEST_TIMEOUT_SECONDS = 30L

        /**
         * Connect to a remote TCP peer and return an RpcStream.
         *
         * @param host Remote host (IP or hostname)
         * @param port Remote port
         * @param serviceIdentifier Service to communicate with
         */
        fun connect(host: String, port: Int, serviceIdentifier: String): TcpRpcStream {
            // Connects synchronously and throws on failure; the reader thread starts as soon as
            // the stream is constructed.
            val socket = Socket(host, port)
            return TcpRpcStream(socket, "$host:$port", serviceIdentifier)
        }
    }
}
