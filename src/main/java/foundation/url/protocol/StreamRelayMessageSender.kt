/*
 * Writes length-prefixed JSON messages to a libp2p stream and closes that stream once. Both send
 * methods frame the body the same way and pass it to a shared backpressure writer. Only
 * sendMessageAwaitingDelivery acts on whether the write went through.
 */
package foundation.url.protocol

import io.libp2p.core.Stream
import io.netty.buffer.Unpooled
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

class StreamRelayMessageSender(
    private val stream: Stream
) : RelayMessageSender {

    private val closed = AtomicBoolean(false)

    override val isClosed: Boolean get() = closed.get()

    override fun sendMessage(json: JSONObject) {
        if (closed.get()) throw RelayException("Stream closed")
        // Frame: 4-byte length prefix followed by the UTF-8 JSON body.
        val bytes = json.toString().toByteArray(StandardCharsets.UTF_8)
        // The prefix is the UTF-8 byte count, not the character count. Netty writes it big-endian,
        // so a 10-byte body gets the prefix 00 00 00 0A.
        val buf = Unpooled.buffer(4 + bytes.size)
        buf.writeInt(bytes.size)
        buf.writeBytes(bytes)
        // The writer's result is not checked here, so a write it drops raises nothing.
        writeFramedBufferWithBackpressure(stream, buf)
    }

    /**
     * Sends a message that must be delivered. Throws [RelayException] when the
     * write could not be delivered within the 5000 ms wait.
     */
    internal fun sendMessageAwaitingDelivery(json: JSONObject) {
        if (closed.get()) throw RelayException("Stream closed")
        val bytes = json.toString().toByteArray(StandardCharsets.UTF_8)
        val buf = Unpooled.buffer(4 + bytes.size)
        buf.writeInt(bytes.size)
        buf.writeBytes(bytes)
        val delivered = writeFramedBufferWithBackpressure(stream, buf, WRITE_BACKPRESSURE_DELIVERY_WAIT_MS)
        if (!delivered) {
            throw RelayException(
                "Relay awaited reply/forward write dropped: connection to peer " +
                    "unwritable after 5000ms delivery wait (park budget exhausted or connection wedged)"
            )
        }
    }

    override fun close(flushTimeoutMs: Long): Boolean {
        // getAndSet lets only the first caller close; later calls return true at once without
        // waiting for a flush.
        if (closed.getAndSet(true)) return true
        var flushed = false
        try {
            // Half-closes the write side and waits up to flushTimeoutMs. A timeout or other
            // failure leaves flushed false, and an interrupt sets the thread's interrupt flag
            // again. The full close below runs either way.
            stream.closeWrite().get(flushTimeoutMs, TimeUnit.MILLISECONDS)
            flushed = true
        } catch (_: TimeoutException) {
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (_: Exception) {
        }
        try {
            stream.close()
        } catch (_: Exception) { }
        return flushed
    }
}
