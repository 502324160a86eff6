package foundation.url.protocol

import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * Persistent relay connection.
 *
 * @property relayPeerId Relay peer identifier
 * @property controller Relay stream controller
 */
internal class RelayConnection(
    val relayPeerId: String,
    internal val controller: RelayStreamController
) : AutoCloseable {
    /**
     * Send message through this relay connection.
     *
     * @param json JSON message to send
     */
    fun sendMessage(json: JSONObject) = controller.sendMessage(json)

    /**
     * Read next message with timeout.
     *
     * @param timeout Timeout value
     * @param unit Timeout time unit
     * @return Parsed JSON message, or null
     */
    fun readMessage(timeout: Long, unit: TimeUnit): JSONObject? =
        controller.readMessage(timeout, unit)

    /**
     * Check if connection is closed.
     *
     * @return true if closed, false otherwise
     */
    fun isClosed(): Boolean = controller.isClosed

    /**
     * Close relay connection.
     *
     * @param flushTimeoutMs Timeout for flushing pending writes
     * @return result of closing the controller
     */
    fun close(flushTimeoutMs: Long): Boolean = controller.close(flushTimeoutMs)

    /**
     * Close relay connection with a flush timeout of 0.
     */
    override fun close() {
        // A flush timeout of zero means pending writes are not waited for, so closing through
        // AutoCloseable, such as via use blocks, may drop unsent messages; call close with a
        // positive timeout to flush first.
        close(0)
    }
}
