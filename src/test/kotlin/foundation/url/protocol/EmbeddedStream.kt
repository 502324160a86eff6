/*
 * A test double for libp2p's Stream. Handlers pushed onto it land in an EmbeddedChannel pipeline,
 * and writes go to that channel's outbound side. close() counts its calls in closeCalls and
 * returns a future that is already complete. closeFuture() returns a new future on each call that
 * nothing completes. Asking for connection or remotePeerId throws.
 */
package foundation.url.protocol

import io.libp2p.core.Connection
import io.libp2p.core.PeerId
import io.libp2p.core.Stream
import io.netty.channel.ChannelHandler
import io.netty.channel.embedded.EmbeddedChannel
import java.util.concurrent.CompletableFuture

/** A [Stream] over Netty's EmbeddedChannel, so a test feeds a controller's handlers by hand. */
class EmbeddedStream : Stream {
    val channel = EmbeddedChannel()
    @Volatile var closeCalls = 0

    override val isInitiator = true
    override val connection: Connection get() = throw UnsupportedOperationException()
    override fun pushHandler(handler: ChannelHandler) { channel.pipeline().addLast(handler) }
    /**
     * The future is created already complete and only then is closeCalls increased, so a test can
     * count how many times its code closed the stream.
     */
    override fun close(): CompletableFuture<Unit> = CompletableFuture.completedFuture(Unit).also { closeCalls++ }
    /**
     * A new uncompleted future is returned on every call, so anything waiting on it never sees the
     * stream close.
     */
    override fun closeFuture(): CompletableFuture<Unit> = CompletableFuture()
    override fun remotePeerId(): PeerId = throw UnsupportedOperationException()
    override fun writeAndFlush(msg: Any) { channel.writeAndFlush(msg) }
    override fun reset() {}
    override fun closeWrite(): CompletableFuture<Unit> = CompletableFuture.completedFuture(Unit)
}
