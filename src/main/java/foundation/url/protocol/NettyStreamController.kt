/*
 * Adapts a libp2p stream into blocking input and output streams, plus a reader for length-prefixed
 * JSON messages. A Netty handler copies each inbound buffer into a byte array, queues it under
 * readLock and signals waiting readers. Readers drain the current chunk, then take the next queued
 * chunk. Channel inactivity, a channel exception or close() sets the closed flag, which ends reads
 * once buffered data runs out. Writes go straight to the stream through the backpressure helper
 * and throw IOException when the controller is closed or the helper reports failure.
 */
package foundation.url.protocol

import io.libp2p.core.Stream
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONObject

/**
 * [Libp2pRpcController] implementation backed by a libp2p [Stream].
 * Incoming data is buffered and exposed as an [InputStream]/[OutputStream] pair; outgoing
 * data is written via Netty's [ByteBuf] API.
 */
class NettyStreamController(
    private val stream: Stream,
    override val negotiatedProtocolId: String? = null
) : Libp2pRpcController {

    /**
     * Once closed is set, reads still drain bytes that were already buffered before reporting end
     * of stream.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Set by the first close() alone, so a close after the channel callbacks set closed still
     * clears the buffers and closes the stream.
     */
    private val released = AtomicBoolean(false)
    /**
     * Chunks not yet started wait here, while currentChunk and currentOffset track the partly read
     * head; all three are guarded by readLock.
     */
    private val readChunks = ArrayDeque<ByteArray>()
    private var currentChunk: ByteArray? = null
    private var currentOffset = 0
    private val readLock = ReentrantLock()
    /**
     * Signalled on each new chunk and on closing so waiters recheck state; every wait is also
     * capped at 100 ms.
     */
    private val dataAvailable = readLock.newCondition()
    private val inputStream = NettyInputStream()
    private val outputStream = NettyOutputStream()

    override val input: InputStream get() = inputStream
    override val output: OutputStream get() = outputStream

    init {
        configureWriteBackpressure(stream)
        stream.pushHandler(object : SimpleChannelInboundHandler<ByteBuf>() {
            override fun channelRead0(ctx: ChannelHandlerContext, msg: ByteBuf) {
                // The bytes are copied out because SimpleChannelInboundHandler releases msg after
                // channelRead0 returns, so the buffer itself can't be kept.
                val bytes = ByteArray(msg.readableBytes())
                msg.readBytes(bytes)
                readLock.withLock {
                    readChunks.addLast(bytes)
                    dataAvailable.signalAll()
                }
            }

            override fun channelInactive(ctx: ChannelHandlerContext) {
                readLock.withLock {
                    // The flag is set under the lock so a reader can't miss the signal between its
                    // check and its await.
                    closed.set(true)
                    dataAvailable.signalAll()
                }
            }

            override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
                readLock.withLock {
                    closed.set(true)
                    dataAvailable.signalAll()
                }
            }
        })
    }

    fun isClosed(): Boolean = closed.get()

    override fun close() {
        closed.set(true)
        // Every call marks the controller closed, but only the first one clears buffers and closes
        // the stream; unread buffered bytes are discarded.
        if (released.getAndSet(true)) return
        readLock.withLock {
            readChunks.clear()
            currentChunk = null
            dataAvailable.signalAll()
        }
        try {
            stream.close()
        } catch (_: Exception) {
            // Ignore close errors
        }
    }

    private fun hasBufferedData(): Boolean {
        val chunk = currentChunk
        if (chunk != null && currentOffset < chunk.size) return true
        return readChunks.isNotEmpty()
    }

    /**
     * Caller must hold readLock. When the current chunk is used up, it moves to the next queued
     * chunk and recurses; it returns null only when nothing is buffered.
     */
    private fun readOneByte(): Byte? {
        val chunk = currentChunk
        if (chunk != null && currentOffset < chunk.size) {
            val byte = chunk[currentOffset++]
            if (currentOffset >= chunk.size) {
                currentChunk = null
                currentOffset = 0
            }
            return byte
        }
        if (readChunks.isNotEmpty()) {
            currentChunk = readChunks.removeFirst()
            currentOffset = 0
            return readOneByte()
        }
        return null
    }

    /**
     * Copies across chunk boundaries without waiting and stops early when the buffer runs dry. For
     * example, with chunks of 3 and 5 bytes and len 6, it copies 3 and then 3, leaving
     * currentOffset at 3 in the second chunk.
     */
    private fun readMultipleBytes(b: ByteArray, off: Int, len: Int): Int {
        var bytesRead = 0
        while (bytesRead < len) {
            val chunk = currentChunk
            when {
                chunk != null && currentOffset < chunk.size -> {
                    val toCopy = minOf(chunk.size - currentOffset, len - bytesRead)
                    System.arraycopy(chunk, currentOffset, b, off + bytesRead, toCopy)
                    currentOffset += toCopy
                    bytesRead += toCopy
                    if (currentOffset >= chunk.size) {
                        currentChunk = null
                        currentOffset = 0
                    }
                }
                readChunks.isNotEmpty() -> {
                    currentChunk = readChunks.removeFirst()
                    currentOffset = 0
                }
                else -> break
            }
        }
        return bytesRead
    }

    private fun calculateAvailable(): Int {
        var available = 0
        currentChunk?.let { available += it.size - currentOffset }
        readChunks.forEach { available += it.size }
        return available
    }

    /**
     * Returns null on timeout, interruption or a stream that closes before the whole frame
     * arrives. It throws IOException for a length outside 1..MAX_RPC_FRAME_BODY_BYTES. One
     * deadline covers both the prefix and the body.
     */
    fun readMessage(timeout: Long, unit: TimeUnit): JSONObject? {
        val deadline = System.currentTimeMillis() + unit.toMillis(timeout)
        // Messages are a 4-byte big-endian length prefix followed by a JSON body
        val lengthBytes = readBytesWithDeadline(4, deadline) ?: return null
        // Masking with 0xFF stops negative bytes from sign-extending; bytes 00 00 01 02 give 258.
        val length = ((lengthBytes[0].toInt() and 0xFF) shl 24) or
            ((lengthBytes[1].toInt() and 0xFF) shl 16) or
            ((lengthBytes[2].toInt() and 0xFF) shl 8) or
            (lengthBytes[3].toInt() and 0xFF)
        // A first byte of 0x80 or above makes length negative, so it is rejected here.
        if (length <= 0 || length > MAX_RPC_FRAME_BODY_BYTES) {
            throw IOException("Invalid message length: $length")
        }
        // Permits for length are taken before the body is read and released in finally, even when
        // the body read returns null. An interrupted acquisition returns null like a timeout, and
        // any other IOException propagates.
        val permits = try {
            Libp2pRpcProtocol.acquireParseBudget(length)
        } catch (e: IOException) {
            if (e.cause is InterruptedException) return null
            throw e
        }
        return try {
            val bodyBytes = readBytesWithDeadline(length, deadline) ?: return null
            Libp2pRpcProtocol.parseValidatedJsonBody(bodyBytes)
        } finally {
            Libp2pRpcProtocol.releaseParseBudget(permits)
        }
    }

    /**
     * Holds readLock while copying; await releases it so channelRead0 can add chunks. Waits are
     * capped at 100 ms so the deadline and interruption are rechecked even without a signal.
     */
    private fun readBytesWithDeadline(count: Int, deadline: Long): ByteArray? {
        val result = ByteArray(count)
        var totalRead = 0
        readLock.withLock {
            while (totalRead < count) {
                if (Thread.currentThread().isInterrupted) return null
                val chunk = currentChunk
                when {
                    chunk != null && currentOffset < chunk.size -> {
                        val toCopy = minOf(chunk.size - currentOffset, count - totalRead)
                        System.arraycopy(chunk, currentOffset, result, totalRead, toCopy)
                        currentOffset += toCopy
                        totalRead += toCopy
                        if (currentOffset >= chunk.size) {
                            currentChunk = null
                            currentOffset = 0
                        }
                    }
                    readChunks.isNotEmpty() -> {
                        currentChunk = readChunks.removeFirst()
                        currentOffset = 0
                    }
                    // Closure is checked only after buffered chunks run out, so data that arrived
                    // before the close is still returned.
                    closed.get() -> break
                    else -> {
                        val timeRemaining = deadline - System.currentTimeMillis()
                        if (timeRemaining <= 0) return null
                        try {
                            dataAvailable.await(
                                minOf(timeRemaining, 100L),
                                TimeUnit.MILLISECONDS
                            )
                        } catch (e: InterruptedException) {
                            // The interrupt flag is restored so callers can still see the
                            // interruption.
                            Thread.currentThread().interrupt()
                            return null
                        }
                    }
                }
            }
        }
        // A close that cuts the read short leaves totalRead below count, giving null; the bytes
        // already consumed are lost.
        return if (totalRead == count && !Thread.currentThread().isInterrupted) result else null
    }

    /**
     * Waits in 100 ms steps until data arrives or the controller closes, and returns -1 at end of
     * stream or on interruption.
     */
    private inner class NettyInputStream : InputStream() {
        override fun read(): Int {
            readLock.withLock {
                while (!hasBufferedData() && !closed.get()) {
                    try {
                        dataAvailable.await(100, TimeUnit.MILLISECONDS)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        return -1
                    }
                }
                if (!hasBufferedData() && closed.get()) return -1
                // Masking keeps the result in 0..255, so -1 can only mean end of stream.
                return readOneByte()?.toInt()?.and(0xff) ?: -1
            }
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            readLock.withLock {
                while (!hasBufferedData() && !closed.get()) {
                    try {
                        dataAvailable.await(100, TimeUnit.MILLISECONDS)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                        return -1
                    }
                }
                if (!hasBufferedData() && closed.get()) return -1
                val bytesRead = readMultipleBytes(b, off, len)
                // Returns whatever is buffered, which may be less than len, without waiting for
                // more.
                return if (bytesRead > 0) bytesRead else -1
            }
        }

        override fun available(): Int {
            return readLock.withLock { calculateAvailable() }
        }
    }

    /**
     * A failed delivery from the backpressure helper becomes an IOException rather than a silent
     * drop.
     */
    private inner class NettyOutputStream : OutputStream() {
        override fun write(b: Int) {
            if (closed.get()) {
                throw IOException("Stream closed")
            }
            // Each single byte goes out as its own one-byte buffer, and writeByte keeps only the
            // low 8 bits of b.
            val buf = Unpooled.buffer(1)
            buf.writeByte(b)
            if (!writeFramedBufferWithBackpressure(stream, buf, WRITE_BACKPRESSURE_DELIVERY_WAIT_MS)) {
                throw IOException(RPC_WRITE_DROPPED_UNWRITABLE_MESSAGE)
            }
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            if (closed.get()) {
                throw IOException("Stream closed")
            }
            if (len == 0) return
            val buf = Unpooled.wrappedBuffer(b, off, len)
            if (!writeFramedBufferWithBackpressure(stream, buf, WRITE_BACKPRESSURE_DELIVERY_WAIT_MS)) {
                throw IOException(RPC_WRITE_DROPPED_UNWRITABLE_MESSAGE)
            }
        }

        override fun flush() {
            // Each write is handed to the stream directly; nothing is buffered here
        }
    }
}
