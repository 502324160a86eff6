package foundation.url.protocol

import org.json.JSONObject

/**
 * Relay sender for a peer whose registration ACK has not been written yet.
 *
 * Messages sent through it are held back until [sendAckAndRelease] writes the ACK to [inner];
 * that call hands back the held messages in the order they were sent, for the caller to write.
 * After the release every message goes straight to [inner].
 */
internal class AckGatedRelayMessageSender(
    private val inner: RelayMessageSender
) : RelayMessageSender {
    private val lock = Any()
    private val held = ArrayList<JSONObject>()

    /**
     * Volatile so the unlocked check sees a finished release; after it, sends no longer take the
     * lock.
     */
    @Volatile
    private var released = false

    override val isClosed: Boolean get() = inner.isClosed

    override fun sendMessage(json: JSONObject) {
        if (!released) {
            synchronized(lock) {
                // Checked again under the lock so a message racing the release is either held
                // and handed back, or sent after the ACK, never before it.
                if (!released) {
                    held.add(json)
                    return
                }
            }
        }
        inner.sendMessage(json)
    }

    /**
     * Writes [ack] to the wrapped sender, opens the gate and returns the messages held until
     * now, in send order. If the ACK write throws, the gate stays closed and nothing is returned.
     */
    fun sendAckAndRelease(ack: JSONObject): List<JSONObject> = synchronized(lock) {
        // The ACK is written under the lock and before the gate opens, so no other message can
        // reach the wrapped sender ahead of it.
        inner.sendMessage(ack)
        released = true
        // Copied before the clear, since the caller still needs the held messages.
        val buffered = held.toList()
        held.clear()
        buffered
    }

    /** Whether this gate wraps [sender]. */
    fun wraps(sender: RelayMessageSender): Boolean = inner === sender

    override fun close(flushTimeoutMs: Long): Boolean = inner.close(flushTimeoutMs)
}
