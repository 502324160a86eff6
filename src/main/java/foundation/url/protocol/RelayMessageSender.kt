/*
 * Defines a closeable sender of JSON relay messages, with two close overloads that call each other
 * by default.
 */
package foundation.url.protocol

import org.json.JSONObject

interface RelayMessageSender : AutoCloseable {
    val isClosed: Boolean

    fun sendMessage(json: JSONObject)

    /**
     * Implementations must override at least one close overload, because each default delegates to
     * the other.
     */
    fun close(flushTimeoutMs: Long): Boolean {
        close()
        return true
    }

    override fun close() {
        close(flushTimeoutMs = 0L)
    }
}
