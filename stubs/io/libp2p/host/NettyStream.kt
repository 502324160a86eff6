// Stand-in for jvm-libp2p's stream and connection implementations: here each stream is one TCP
// socket (a Netty channel) and its Connection is that same socket. Unencrypted; does not talk to
// real libp2p nodes.
package io.libp2p.host

import io.libp2p.core.Connection
import io.libp2p.core.PeerId
import io.libp2p.core.SecureSession
import io.libp2p.core.Stream
import io.libp2p.core.multiformats.Multiaddr
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ChannelHandler
import io.netty.channel.socket.DuplexChannel
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture

/** A Netty future as a CompletableFuture<Unit>; it completes on the channel's event loop. */
internal fun nettyToCompletable(future: io.netty.util.concurrent.Future<*>): CompletableFuture<Unit> {
    val result = CompletableFuture<Unit>()
    future.addListener { f -> if (f.isSuccess) result.complete(Unit) else result.completeExceptionally(f.cause()) }
    return result
}

class NettyConnection internal constructor(
    channel: Channel,
    remoteId: PeerId,
) : Connection {
    private val session = SecureSession(remoteId)
    // Read once: a closed channel no longer knows its remote address.
    private val remote = Multiaddr.fromSocketAddress(channel.remoteAddress() as InetSocketAddress)
    private val closed = nettyToCompletable(channel.closeFuture())

    override fun secureSession(): SecureSession = session

    override fun remoteAddress(): Multiaddr = remote

    override fun closeFuture(): CompletableFuture<Unit> = closed
}

class NettyStream internal constructor(
    val nettyChannel: Channel,
    override val connection: Connection,
    private val remotePeer: PeerId,
    override val isInitiator: Boolean,
) : Stream {
    private val closed = nettyToCompletable(nettyChannel.closeFuture())

    @Volatile
    internal var isReset = false
        private set

    override fun remotePeerId(): PeerId = remotePeer

    override fun pushHandler(handler: ChannelHandler) {
        nettyChannel.pipeline().addLast(handler)
    }

    override fun writeAndFlush(msg: Any) {
        nettyChannel.writeAndFlush(msg)
    }

    override fun reset() {
        isReset = true
        nettyChannel.close()
    }

    override fun closeWrite(): CompletableFuture<Unit> {
        val result = CompletableFuture<Unit>()
        // Writes complete in order, so once this empty write is done everything queued before it
        // has reached the socket; only then is the sending side shut down.
        nettyChannel.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener { written ->
            if (!written.isSuccess) {
                result.completeExceptionally(written.cause())
            } else {
                nettyToCompletable((nettyChannel as DuplexChannel).shutdownOutput()).whenComplete { _, error ->
                    if (error != null) result.completeExceptionally(error) else result.complete(Unit)
                }
            }
        }
        return result
    }

    override fun close(): CompletableFuture<Unit> = nettyToCompletable(nettyChannel.close())

    override fun closeFuture(): CompletableFuture<Unit> = closed
}
