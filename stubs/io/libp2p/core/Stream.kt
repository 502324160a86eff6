// Stand-in for jvm-libp2p's io.libp2p.core channel types (P2PChannel, Stream, Connection,
// P2PChannelHandler, ChannelVisitor). In this stand-in every stream is its own TCP connection (see
// io.libp2p.host.NettyStream); it is unencrypted and does not talk to real libp2p nodes.
package io.libp2p.core

import io.libp2p.core.multiformats.Multiaddr
import io.netty.channel.ChannelHandler
import java.util.concurrent.CompletableFuture

interface P2PChannel {
    /** True on the side that dialed. */
    val isInitiator: Boolean

    /** Adds [handler] at the end of the channel's Netty pipeline. */
    fun pushHandler(handler: ChannelHandler)

    fun close(): CompletableFuture<Unit>

    /** Completes when the channel has closed. */
    fun closeFuture(): CompletableFuture<Unit>
}

interface Stream : P2PChannel {
    val connection: Connection

    fun remotePeerId(): PeerId

    fun writeAndFlush(msg: Any)

    /** Closes the stream at once. */
    fun reset()

    /** Sends what is queued, then shuts down the sending side. */
    fun closeWrite(): CompletableFuture<Unit>
}

/** The remote end of a connection. Nothing is encrypted in this stand-in: the remote id is the one the dialer claimed or dialed. */
class SecureSession(val remoteId: PeerId)

interface Connection {
    fun secureSession(): SecureSession

    /** The socket's remote end as `/ip4/a.b.c.d/tcp/p` (or `/ip6/...`). */
    fun remoteAddress(): Multiaddr

    /** Completes when the connection has closed. */
    fun closeFuture(): CompletableFuture<Unit>
}

fun interface P2PChannelHandler<T> {
    fun initChannel(ch: P2PChannel): CompletableFuture<T>
}

fun interface ChannelVisitor<C : P2PChannel> {
    fun visit(channel: C)
}
