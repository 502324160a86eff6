package foundation.url.protocol

import io.libp2p.core.Stream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReference

/**
 * Closes the raw stream of a losing relay connection attempt.
 */
private class WinnerStreamCloser(
    private val streamHolder: AtomicReference<CompletableFuture<Stream>>,
    private val winnerStream: AtomicReference<CompletableFuture<Stream>>
) : (RelayConnection?, Throwable?) -> Unit {
    override fun invoke(conn: RelayConnection?, e: Throwable?) {
        // Close the raw stream of every losing attempt — the winner keeps its
        // stream; without this the others leak.
        streamHolder.get()?.takeIf { it !== winnerStream.get() }?.whenComplete(StreamCloser)
    }
}
