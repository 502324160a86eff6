package foundation.url.protocol

import io.libp2p.core.Stream

/**
 * Generated from lambda in [RelayService.connectToRelay].
 */
internal object StreamCloser : (Stream?, Throwable?) -> Unit {
    override fun invoke(s: Stream?, e: Throwable?) {
        try {
            // A null stream means the open itself failed, so there is nothing to close.
            s?.close()
        } catch (_: Exception) {
        }
        return
    }
}
