package foundation.url.protocol

import java.io.EOFException
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import foundation.url.protocol.Libp2pRpcProtocol.EffectRequest
import foundation.url.protocol.Libp2pRpcProtocol.PongMessage
import foundation.url.protocol.Libp2pRpcProtocol.RpcRequest
import foundation.url.protocol.Libp2pRpcProtocol.RpcResponse

import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * TCP Server for Libp2p RPC Protocol
 *
 * Simple TCP server that accepts connections and routes requests
 * through the Libp2pRpcProtocol to a user-provided handler.
 *
 * Each connection runs in its own thread with multiplexing support.
 */
class TcpServer(
    val port: Int,
    private val requestHandler: suspend (RpcRequest, EffectPropagator) -> RpcResponse
) : AutoCloseable {

    companion object {
        /**
         * Create a TcpServer from an RpcRequestHandler interface implementation.
         */
        fun withHandler(port: Int, handler: RpcRequestHandler): TcpServer {
            return TcpServer(port) { request, effectPropagator ->
                handler.handleRequest(request, effectPropagator)
            }
        }

        /**
         * Monotonic counter backing the per-connection id: each accepted
         * connection gets a server-unique id.
         */
        private val tcpConnectionIdCounter = AtomicLong(0L)

        /**
         * Next server-unique TCP connection id.
         */
        private fun nextTcpConnectionId(): Long = tcpConnectionIdCounter.incrementAndGet()

        /**
         * Single-thread watchdog that enforces the push write deadline. Its thread
         * is a daemon (it never blocks JVM exit) and times out when idle.
         */
        private val pushWriteWatchdog: ScheduledThreadPoolExecutor =
            ScheduledThreadPoolExecutor(1) { r ->
                Thread(r, "tcp-push-write-watchdog").apply { isDaemon = true }
            }.apply {
                // With core thread timeout allowed, the single watchdog thread ends after 60
                // seconds idle and is recreated on the next push.
                setKeepAliveTime(60L, TimeUnit.SECONDS)
                allowCoreThreadTimeOut(true)
                // Cancelled deadlines are removed from the queue straight away instead of piling
                // up until their 5000ms would have passed.
                setRemoveOnCancelPolicy(true)
            }
    }

    private val running = AtomicBoolean(false)
    private val connections = ConcurrentHashMap<Socket, ConnectionHandler>()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var serverSocket: ServerSocket? = null
    private var acceptThread: Thread? = null

    /**
     * Start the server in the background.
     */
    fun start() {
        // compareAndSet makes a second start() a no-op instead of binding the port again.
        if (!running.compareAndSet(false, true)) return

        // The bind happens on the calling thread, so a port already in use throws from start();
        // running is cleared first, so a later start() can try again.
        serverSocket = try {
            ServerSocket(port)
        } catch (e: Exception) {
            running.set(false)
            throw e
        }
        debugLog { "[TcpServer] Listening on port $port" }

        acceptThread = thread(isDaemon = true, name = "TcpServer-Accept-$port") {
            acceptLoop()
        }
    }

    /**
     * Start the server and block until stopped.
     */
    fun startAndBlock() {
        start()
        acceptThread?.join()
    }

    /**
     * Accept loop that handles new connections.
     */
    private fun acceptLoop() {
        val socket = serverSocket ?: return

        // After stop() closes the server socket, accept() throws and the loop sees running false
        // and ends without logging.
        while (running.get()) {
            try {
                val clientSocket = socket.accept() // Blocking
                handleNewConnection(clientSocket)
            } catch (e: SocketException) {
                if (running.get()) {
                    debugLog { "[TcpServer] Socket error: ${e.message}" }
                }
            } catch (e: IOException) {
                if (running.get()) {
                    debugLog { "[TcpServer] Error accepting connection: ${e.message}" }
                }
            }
        }
    }

    /**
     * Handle a new client connection.
     */
    private fun handleNewConnection(socket: Socket) {
        val handler = ConnectionHandler(socket)
        connections[socket] = handler
        handler.start()
    }

    /**
     * Stop the server.
     */
    fun stop() {
        // The flag is cleared before the socket is closed so acceptLoop treats the resulting
        // exception as shutdown.
        if (!running.compareAndSet(true, false)) return

        try {
            serverSocket?.close()
        } catch (e: Exception) {
            // Ignore
        }
        // The port is only released once the thread blocked in accept() has left it.
        acceptThread?.join(1000)
        serverSocket = null

        // Close all connections
        connections.forEach { (socket, handler) ->
            try {
                // stop() only flags and interrupts the reader; the socket close that follows is
                // what unblocks a reader waiting in a read.
                handler.stop()
                socket.close()
            } catch (e: Exception) {
                // Ignore
            }
        }
        connections.clear()

        // Cancelling the scope is final, so this server cannot be started again once it has
        // stopped.
        scope.cancel()
        debugLog { "[TcpServer] Stopped" }
    }

    override fun close() = stop()

    val isRunning: Boolean get() = running.get()

    fun getConnectionCount(): Int = connections.size

    /**
     * Handles a single client connection, reading frames in a loop.
     */
    private inner class ConnectionHandler(private val socket: Socket) {
        private val active = AtomicBoolean(true)
        private var readerThread: Thread? = null

        fun start() {
            readerThread = thread(
                isDaemon = true,
                name = "TcpServer-Reader-${socket.remoteSocketAddress}"
            ) {
                handleConnection()
            }
        }

        fun stop() {
            active.set(false)
            readerThread?.interrupt()
        }

        private fun handleConnection() {
            val inputStream = socket.getInputStream()
            val outputStream = socket.getOutputStream()
            val clientAddress = socket.remoteSocketAddress.toString()

            debugLog { "[TcpServer] New connection from $clientAddress" }

            // A dedicated EffectPropagator per accepted connection, which also lets
            // services push server-initiated frames down this socket. The connectionId
            // is minted by the server, never taken from the client.
            val connectionId = "tcp-conn-$clientAddress-${nextTcpConnectionId()}"

            // Listeners registered through ServiceClientConnection.onClose; the transport
            // fires them exactly once when the connection ends (or at registration if it
            // already has).
            val closeLock = Any()
            val closeListeners = ArrayList<() -> Unit>()
            val connectionClosed = AtomicBoolean(false)

            val effectPropagator = object : EffectPropagator, ServiceClientConnection {
                override val connectionId: String = connectionId

                // No peer principal is resolved here; this is always null.
                override fun getRemotePeerId(): String? = null

                override val isOpen: Boolean get() =
                    active.get() && !socket.isClosed && !connectionClosed.get()

                override fun push(frame: JSONObject) {
                    // Reject frames that may not be pushed before touching the socket.
                    validatePushableFrame(frame)
                    if (!isOpen) {
                        throw ServicePushException(
                            "Cannot push to connection $connectionId: the client connection is closed"
                        )
                    }
                    // Watchdog: if the frame cannot be written within the deadline (a client
                    // that stopped reading, so the socket send buffer filled and write()
                    // blocks), force-close the socket — which aborts the blocked write with
                    // an exception that we convert to ServicePushException below rather
                    // than hang forever.
                    val timedOut = AtomicBoolean(false)
                    // The deadline runs from scheduling, so time spent waiting for outputStream's
                    // lock behind another writer counts toward the 5000ms as well as the write
                    // itself.
                    val watchdog = pushWriteWatchdog.schedule({
                        timedOut.set(true)
                        try { socket.close() } catch (_: Exception) {}
                    }, WRITE_BACKPRESSURE_DELIVERY_WAIT_MS, TimeUnit.MILLISECONDS)
                    try {
                        // Synchronized on the same stream as the per-request writes,
                        // so a pushed frame never interleaves mid-frame with another frame.
                        synchronized(outputStream) {
                            Libp2pRpcProtocol.writeMessage(outputStream, frame)
                        }
                    } catch (e: Exception) {
                        // timedOut separates a watchdog-forced close from any other write failure,
                        // so only the first gets the delivery-window message.
                        if (timedOut.get()) {
                            throw ServicePushException(
                                "Push of a server-initiated frame to connection $connectionId " +
                                    "exceeded the ${WRITE_BACKPRESSURE_DELIVERY_WAIT_MS}ms delivery window " +
                                    "(the client stopped reading and the socket send buffer " +
                                    "filled); the connection was torn down",
                                e,
                            )
                        }
                        // Any other write failure is surfaced as ServicePushException too.
                        throw ServicePushException(
                            "Failed to push a server-initiated frame to connection " +
                                "$connectionId: ${e.message}",
                            e,
                        )
                    } finally {
                        // Cancelling without interrupt stops a pending close once the write has
                        // finished; if the task already ran, the socket is already closed and the
                        // reader loop will exit.
                        watchdog.cancel(false)
                    }
                }

                override fun onClose(listener: () -> Unit) {
                    registerCloseListener(closeLock, connectionClosed, closeListeners, connectionId, listener)
                }

                override suspend fun propagateRequestEffect(effectType: String, effectData: JSONObject): Any? {
                    val effectId = Libp2pRpcProtocol.nextRequestId()
                    // The trailing flag is false here and true for notifications; the response to
                    // this effect is never matched, so the result is always null.
                    val effectRequest = EffectRequest(effectId, effectType, effectData, false)
                    synchronized(outputStream) {
                        Libp2pRpcProtocol.writeMessage(outputStream, effectRequest.toJson())
                    }
                    // The effect response is not awaited here.
                    return null
                }

                override suspend fun propagateNotificationEffect(effectType: String, effectData: JSONObject) {
                    val effectRequest = EffectRequest(Libp2pRpcProtocol.nextRequestId(), effectType, effectData, true)
                    synchronized(outputStream) {
                        Libp2pRpcProtocol.writeMessage(outputStream, effectRequest.toJson())
                    }
                }
            }

            try {
                while (active.get() && !socket.isClosed) {
                    try {
                        val frame = Libp2pRpcProtocol.readMessageFrameFromStream(inputStream)
                        // Frames with a missing or unknown type fall through the when and are
                        // ignored without a reply.
                        val type = frame.json.optString("type", "")

                        when (type) {
                            "request" -> {
                                val request = RpcRequest.fromJson(frame.json, frame.attachments)
                                // Handle request in coroutine so we don't block the reader
                                scope.launch {
                                    try {
                                        val response = requestHandler(request, effectPropagator)
                                        val responseBytecode = response.result as? StreamingBytecodeResponse
                                        // The whole response, streamed or single-frame, is written
                                        // under one lock, so frames from concurrent handlers and
                                        // pushes never interleave on the wire.
                                        synchronized(outputStream) {
                                            // A streaming result is only used when no error is
                                            // set; an error response always goes out as one
                                            // ordinary frame.
                                            if (responseBytecode != null && response.error == null) {
                                                writeStreamingBytecodeResponse(outputStream, responseBytecode)
                                            } else {
                                                val responseAttachments = mutableListOf<ByteArray>()
                                                val responseJson = response.toJson(responseAttachments)
                                                Libp2pRpcProtocol.writeMessage(outputStream, responseJson, responseAttachments)
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // Send error response
                                        try {
                                            val errorResponse = RpcResponse.error(
                                                request.id,
                                                "INTERNAL_ERROR",
                                                "Handler error: ${e.message}"
                                            )
                                            synchronized(outputStream) {
                                                Libp2pRpcProtocol.writeMessage(outputStream, errorResponse.toJson())
                                            }
                                        } catch (writeError: Exception) {
                                            // Connection likely closed
                                        }
                                    }
                                }
                            }
                            "ping" -> {
                                synchronized(outputStream) {
                                    Libp2pRpcProtocol.writeMessage(outputStream, PongMessage.toJson())
                                }
                            }
                        }
                    } catch (e: EOFException) {
                        // Normal connection close
                        break
                    } catch (e: IOException) {
                        if (active.get()) {
                            debugLog { "[TcpServer] Error reading from $clientAddress: ${e.message}" }
                        }
                        break
                    }
                }
            } finally {
                // Close listeners run before the socket is torn down.
                fireCloseListeners(closeLock, connectionClosed, closeListeners, connectionId)
                // Both this and stop() may remove the socket; removing a key that is already gone
                // is harmless.
                connections.remove(socket)
                try {
                    socket.close()
                } catch (e: Exception) {
                    // Ignore
                }
                debugLog { "[TcpServer] Connection closed from $clientAddress" }
            }
        }
    }

    /**
     * Registers `listener` to fire when the connection closes.
     * If the listener is registered after the connection has already ended (the reader
     * exited just before `onClose` was called), it fires immediately rather than being
     * dropped.
     */
    private fun registerCloseListener(
        closeLock: Any,
        connectionClosed: AtomicBoolean,
        closeListeners: ArrayList<() -> Unit>,
        connectionId: String,
        listener: () -> Unit,
    ) {
        // Checking connectionClosed and adding to the list under the same lock as
        // fireCloseListeners closes the gap where a listener could be added after the snapshot was
        // taken and never run.
        val fireNow = synchronized(closeLock) {
            if (connectionClosed.get()) true else { closeListeners.add(listener); false }
        }
        if (fireNow) {
            try {
                listener()
            } catch (e: Exception) {
                // Same swallow-and-log policy as the batched fire in fireCloseListeners.
                debugLog { "[TcpServer] onClose listener for $connectionId threw on immediate fire: ${e.message}" }
            }
        }
    }

    /**
     * Fires every registered close listener exactly once, guarded by [connectionClosed]
     * so it can never double-fire. A failing listener is logged to the debug trace and
     * the rest still fire.
     */
    private fun fireCloseListeners(
        closeLock: Any,
        connectionClosed: AtomicBoolean,
        closeListeners: ArrayList<() -> Unit>,
        connectionId: String,
    ) {
        val toFire: List<() -> Unit> = synchronized(closeLock) {
            // The compareAndSet under closeLock makes the first caller the only one to fire; a
            // listener registering afterwards sees connectionClosed true and fires itself, so no
            // listener is lost or run twice.
            if (!connectionClosed.compareAndSet(false, true)) return
            // Listeners are copied and run outside the lock, so a listener that calls onClose
            // again fires inline instead of deadlocking or changing the list while it is being
            // walked.
            val snapshot = ArrayList(closeListeners)
            closeListeners.clear()
            snapshot
        }
        for (listener in toFire) {
            try {
                listener()
            } catch (e: Exception) {
                debugLog { "[TcpServer] onClose listener for $connectionId threw: ${e.message}" }
            }
        }
    }
}
