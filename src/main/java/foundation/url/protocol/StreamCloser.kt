package foundation.url.protocol

import io.libp2p.core.Stream

/**
 * Closes a stream once it has been opened, ignoring any failure while closing.
 */
internal object StreamCloser : (Stream?, Throwable?) -> Unit {
    override fun invoke(stream: Stream?, e: Throwable?) {
        try {
            // A null stream means the open itself failed, so there is nothing to close.
            stream?.close()
        } catch (_: Exception) {
        }
    }
}
