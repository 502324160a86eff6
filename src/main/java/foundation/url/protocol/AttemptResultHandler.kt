package foundation.url.protocol

import io.libp2p.core.Stream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Settles the relay connection race: keeps the first successful attempt and reports the first error when all fail.
 */
private class AttemptResultHandler(
    private val winner: AtomicReference<RelayConnection>,
    private val winnerStream: AtomicReference<CompletableFuture<Stream>>,
    private val streamHolder: AtomicReference<CompletableFuture<Stream>>,
    private val resultReady: CompletableFuture<RelayConnection>,
    private val firstError: AtomicReference<Throwable>,
    private val pending: AtomicInteger,
    private val peer: BootstrapPeer,
    private val addresses: List<String>,
    private val multiaddr: String
) : (RelayConnection?, Throwable?) -> Unit {
    override fun invoke(conn: RelayConnection?, err: Throwable?) {
        if (conn != null) {
            // First success wins; later successes are closed so their streams don't leak.
            if (winner.compareAndSet(null, conn)) {
                // Records this attempt's stream as the winner's so the loser-cleanup step leaves
                // it open.
                winnerStream.set(streamHolder.get())
                // complete returns false if resultReady was already completed, for example
                // exceptionally after every attempt failed.
                if (!resultReady.complete(conn)) {
                    // The result was already completed — don't hand this connection
                    // to it; close it instead.
                    winner.compareAndSet(conn, null)
                    winnerStream.set(null)
                    try { conn.close() } catch (_: Exception) {}
                }
            } else {
                // A winner already exists; this extra connection is closed rather than kept.
                try { conn.close() } catch (_: Exception) {}
            }
        } else {
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Failed to connect to relay at $multiaddr: ${err?.message}")
            // Only the earliest error is kept; later failures never replace it.
            firstError.compareAndSet(null, err)
            // pending counts outstanding attempts; the attempt that brings it to zero settles the
            // result.
            if (pending.decrementAndGet() == 0) {
                // Every attempt failed without a winner — surface the first error.
                resultReady.completeExceptionally(
                    firstError.get()
                        ?: IllegalArgumentException("Peer ${peer.peerId}: all ${addresses.size} address(es) were unreachable or failed the relay handshake")
                )
            }
        }
    }
}
