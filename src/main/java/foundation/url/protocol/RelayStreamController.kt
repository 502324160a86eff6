package foundation.url.protocol

import io.libp2p.core.Stream
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONObject

/** Stream controller for relay communication. */
class RelayStreamController(private val stream: Stream) : RelayMessageSender {
    /**
     * Set by the channel callbacks or by close; once true, reads stop waiting and sends are
     * refused.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Set by the first close() alone, so a close after the channel callbacks set closed still
     * releases the stream.
     */
    private val released = AtomicBoolean(false)
    private val readChunks = ArrayDeque<ByteArray>()
    private var currentChunk: ByteArray? = null
    private var currentOffset = 0
    /**
     * Guards readChunks, currentChunk and currentOffset, which the channel thread writes and
     * reader threads consume.
     */
    private val readLock = ReentrantLock()
    private val dataAvailable = readLock.newCondition()

    init {
        stream.pushHandler(object : SimpleChannelInboundHandler<ByteBuf>() {
            override fun channelRead0(ctx: ChannelHandlerContext, msg: ByteBuf) {
                val bytes = ByteArray(msg.readableBytes())
                msg.readBytes(bytes)
                // Bytes are copied out before locking so the netty buffer is not held while
                // readers drain the queue.
                readLock.withLock {
                    readChunks.addLast(bytes)
                    dataAvailable.signalAll()
                }
            }

            override fun channelInactive(ctx: ChannelHandlerContext) {
                readLock.withLock {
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

    override val isClosed: Boolean get() = closed.get()

    override fun sendMessage(json: JSONObject) {
        if (closed.get()) throw RelayException("Stream closed")
        val bytes = json.toString().toByteArray(StandardCharsets.UTF_8)
        // Frame is a 4-byte big-endian length then the UTF-8 JSON; a 10-byte body is sent as 14
        // bytes.
        val buf = Unpooled.buffer(4 + bytes.size)
        buf.writeInt(bytes.size)
        buf.writeBytes(bytes)
        writeFramedBufferWithBackpressure(stream, buf)
    }

    /**
     * Read one length-prefixed relay frame, bounded by the shared Libp2p RPC parse budget.
     * Returns null on timeout, close or interruption.
     */
    fun readMessage(timeout: Long, unit: TimeUnit): JSONObject? {
        // One deadline covers header and body, so a slow body cannot extend the wait beyond the
        // caller's timeout.
        val deadline = System.currentTimeMillis() + unit.toMillis(timeout)
        val lengthBytes = readBytes(4, deadline) ?: return null
        // Big-endian decode: bytes 00 00 01 00 give a length of 256.
        val len = ((lengthBytes[0].toInt() and 0xFF) shl 24) or
            ((lengthBytes[1].toInt() and 0xFF) shl 16) or
            ((lengthBytes[2].toInt() and 0xFF) shl 8) or
            (lengthBytes[3].toInt() and 0xFF)

        // Zero, negative (high bit set) or over 10,000,000 bytes is rejected before any body
        // buffer is allocated.
        if (len <= 0 || len > 10_000_000) throw RelayException("Invalid message length: $len")

        val permits = try {
            Libp2pRpcProtocol.acquireParseBudget(len)
        } catch (e: IOException) {
            // Interruption while waiting for budget is reported as null, like a timeout, not as an
            // error.
            if (e.cause is InterruptedException) return null
            throw RelayException(
                "Failed while waiting for inbound relay parse-memory budget: ${e.message}",
                e,
            )
        }
        // Permits are returned in finally, so a timed-out read or a parse failure still releases
        // the budget.
        try {
            val bodyBytes = readBytes(len, deadline) ?: run {
                // The header goes back too, so the next call reads this frame from its start.
                readLock.withLock { unreadLocked(lengthBytes) }
                return null
            }
            return try {
                Libp2pRpcProtocol.parseValidatedJsonBody(bodyBytes)
            } catch (e: IOException) {
                throw RelayException("Refused inbound relay message: ${e.message}", e)
            }
        } finally {
            Libp2pRpcProtocol.releaseParseBudget(permits)
        }
    }

    /** Read an exact number of bytes or return null on timeout/close/interruption. */
    private fun readBytes(count: Int, deadline: Long): ByteArray? {
        val result = ByteArray(count)
        var read = 0

        readLock.withLock {
            // Bytes already queued are still read once closed is set, so a peer's last frame is not
            // lost when its stream ends; close() clears the queue.
            while (read < count && !Thread.currentThread().isInterrupted) {
                val chunk = currentChunk
                if (chunk != null && currentOffset < chunk.size) {
                    val available = chunk.size - currentOffset
                    val toRead = minOf(available, count - read)
                    System.arraycopy(chunk, currentOffset, result, read, toRead)
                    currentOffset += toRead
                    read += toRead
                    if (currentOffset >= chunk.size) {
                        currentChunk = null
                        currentOffset = 0
                    }
                } else if (readChunks.isNotEmpty()) {
                    currentChunk = readChunks.removeFirst()
                    currentOffset = 0
                } else {
                    if (closed.get()) return null
                    val remaining = deadline - System.currentTimeMillis()
                    if (remaining <= 0) {
                        // The bytes taken so far go back in front, so a frame cut by the deadline
                        // is read whole by the next call.
                        unreadLocked(result.copyOf(read))
                        return null
                    }
                    try {
                        // Waits at most 100 ms per round so the closed and interrupt flags and the
                        // deadline are rechecked even without a signal.
                        dataAvailable.await(minOf(remaining, 100L), TimeUnit.MILLISECONDS)
                    } catch (e: InterruptedException) {
                        // Restores the interrupt flag so callers further up still see the
                        // interruption.
                        Thread.currentThread().interrupt()
                        return null
                    }
                }
            }
        }
        // A short read from close or interruption returns null rather than a partially filled
        // array.
        return result.takeIf { read == count && !Thread.currentThread().isInterrupted }
    }

    /** Puts [bytes] back in front of what is still queued; readLock must be held. */
    private fun unreadLocked(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        currentChunk?.let { readChunks.addFirst(it.copyOfRange(currentOffset, it.size)) }
        currentChunk = bytes
        currentOffset = 0
    }

    /**
     * Close the write side, waiting at most [flushTimeoutMs] for the flush, then release local resources.
     * Returns whether the flush completed.
     */
    override fun close(flushTimeoutMs: Long): Boolean {
        // Only the first call flushes and releases resources; repeated calls return true at once.
        closed.set(true)
        if (released.getAndSet(true)) return true
        val flushed = try {
            stream.closeWrite().get(flushTimeoutMs, TimeUnit.MILLISECONDS)
            true
        } catch (e: TimeoutException) {
            false
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        } catch (e: Exception) {
            false
        }
        // Drops unread data and wakes blocked readers, which then see closed and return null.
        readLock.withLock {
            readChunks.clear()
            currentChunk = null
            dataAvailable.signalAll()
        }
        try {
            stream.close()
        } catch (_: Exception) {
            // Stream cleanup is best-effort.
        }
        return flushed
    }
}
