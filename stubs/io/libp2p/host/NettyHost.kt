// Stand-in for jvm-libp2p's host implementation: a Host over plain TCP through Netty. Each
// Host.newStream opens its own TCP connection and runs the one-round handshake in Handshake.kt;
// there is no Noise, no yamux/mplex and no multistream-select. It is unencrypted and does not talk
// to real libp2p nodes.
package io.libp2p.host

import io.libp2p.core.ChannelVisitor
import io.libp2p.core.Connection
import io.libp2p.core.Host
import io.libp2p.core.Network
import io.libp2p.core.PeerId
import io.libp2p.core.Stream
import io.libp2p.core.StreamPromise
import io.libp2p.core.crypto.PrivKey
import io.libp2p.core.multiformats.Multiaddr
import io.libp2p.core.multistream.ProtocolBinding
import io.netty.bootstrap.Bootstrap
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelFuture
import io.netty.channel.ChannelInitializer
import io.netty.channel.ChannelOption
import io.netty.channel.group.DefaultChannelGroup
import io.netty.channel.nio.NioEventLoopGroup
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.util.concurrent.DefaultThreadFactory
import io.netty.util.concurrent.GlobalEventExecutor
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

private const val CONNECT_TIMEOUT_MS = 10_000

private val promiseThreadCounter = AtomicLong(0)

/**
 * Completes stream promises away from the Netty event loops, since callers may block in their
 * completion callbacks (for example closing a losing relay connection).
 */
private val promiseExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "libp2p-standin-promise-${promiseThreadCounter.incrementAndGet()}").apply { isDaemon = true }
}

internal fun completeOffEventLoop(action: () -> Unit) {
    promiseExecutor.execute(action)
}

internal fun failOffEventLoop(promise: StreamPromise<*>, cause: Throwable) {
    completeOffEventLoop {
        promise.stream.completeExceptionally(cause)
        promise.controller.completeExceptionally(cause)
    }
}

/** The socket address to dial or bind for an `/ip4|ip6|dns|dns4|dns6/<host>/tcp/<port>` address. */
internal fun Multiaddr.toInetSocketAddress(): InetSocketAddress {
    require(!has("p2p-circuit")) { "Circuit relay addresses are not supported by this stand-in: $this" }
    val port = valueOf("tcp")?.toInt() ?: throw IllegalArgumentException("No /tcp/ port in $this")
    val address = valueOf("ip4")?.let { InetAddress.getByName(it) }
        ?: valueOf("ip6")?.let { InetAddress.getByName(it) }
        ?: valueOf("dns4")?.let { name -> InetAddress.getAllByName(name).first { it is Inet4Address } }
        ?: valueOf("dns6")?.let { name -> InetAddress.getAllByName(name).first { it is Inet6Address } }
        ?: valueOf("dns")?.let { InetAddress.getByName(it) }
        ?: throw IllegalArgumentException("No ip4, ip6 or dns host in $this")
    return InetSocketAddress(address, port)
}

internal class NettyNetwork : Network {
    private val open = ConcurrentHashMap.newKeySet<Connection>()

    override val connections: List<Connection>
        get() = open.toList()

    fun add(connection: Connection) {
        open += connection
    }

    fun remove(connection: Connection) {
        open -= connection
    }
}

class NettyHost internal constructor(
    privKey: PrivKey,
    private val listenAddrs: List<Multiaddr>,
    private val bindings: List<ProtocolBinding<*>>,
    private val streamVisitors: List<ChannelVisitor<Stream>>,
) : Host {
    override val peerId: PeerId = PeerId.fromPubKey(privKey.publicKey())

    private val networkImpl = NettyNetwork()
    override val network: Network get() = networkImpl

    private val acceptGroup = NioEventLoopGroup(1, DefaultThreadFactory("libp2p-standin-accept", true))
    private val ioGroup = NioEventLoopGroup(2, DefaultThreadFactory("libp2p-standin-io", true))
    private val allChannels = DefaultChannelGroup(GlobalEventExecutor.INSTANCE)
    private var startFuture: CompletableFuture<Void>? = null
    @Volatile private var boundAddrs: List<Multiaddr>? = null
    @Volatile private var stopped = false

    override fun listenAddresses(): List<Multiaddr> = boundAddrs ?: listenAddrs

    internal fun bindingFor(protocol: String): ProtocolBinding<*>? =
        bindings.firstOrNull { it.protocolDescriptor.matches(protocol) }

    /** The stream (and its connection, which is the same socket) for a negotiated channel. */
    internal fun openStream(channel: Channel, initiator: Boolean, remotePeer: PeerId): NettyStream {
        val connection = NettyConnection(channel, remotePeer)
        networkImpl.add(connection)
        channel.closeFuture().addListener { networkImpl.remove(connection) }
        return NettyStream(channel, connection, remotePeer, initiator)
    }

    /** Runs the debug stream pre-handlers; false when one of them reset the stream. */
    internal fun runStreamVisitors(stream: NettyStream): Boolean {
        for (visitor in streamVisitors) {
            visitor.visit(stream)
            if (stream.isReset || !stream.nettyChannel.isActive) return false
        }
        return true
    }

    @Synchronized
    override fun start(): CompletableFuture<Void> {
        startFuture?.let { return it }
        val result = CompletableFuture<Void>()
        startFuture = result
        if (stopped) {
            result.completeExceptionally(IllegalStateException("Host was stopped"))
            return result
        }
        val binds: List<ChannelFuture> = try {
            listenAddrs.map { addr ->
                ServerBootstrap()
                    .group(acceptGroup, ioGroup)
                    .channel(NioServerSocketChannel::class.java)
                    .childHandler(object : ChannelInitializer<SocketChannel>() {
                        override fun initChannel(ch: SocketChannel) {
                            allChannels.add(ch)
                            ch.pipeline().addLast(ListenerHandshake(this@NettyHost))
                        }
                    })
                    .bind(addr.toInetSocketAddress())
            }
        } catch (e: Exception) {
            result.completeExceptionally(e)
            return result
        }
        val pending = AtomicInteger(binds.size)
        val finish = {
            completeOffEventLoop {
                val failure = binds.firstOrNull { !it.isSuccess }?.cause()
                if (failure != null) {
                    binds.filter { it.isSuccess }.forEach { it.channel().close() }
                    result.completeExceptionally(failure)
                } else {
                    binds.forEach { allChannels.add(it.channel()) }
                    boundAddrs = listenAddrs.mapIndexed { i, addr ->
                        addr.withTcpPort((binds[i].channel().localAddress() as InetSocketAddress).port)
                    }
                    result.complete(null)
                }
            }
        }
        if (binds.isEmpty()) finish()
        binds.forEach { bind -> bind.addListener { if (pending.decrementAndGet() == 0) finish() } }
        return result
    }

    override fun stop(): CompletableFuture<Void> {
        stopped = true
        val result = CompletableFuture<Void>()
        allChannels.close().addListener {
            val acceptDone = acceptGroup.shutdownGracefully(0, 2, TimeUnit.SECONDS)
            val ioDone = ioGroup.shutdownGracefully(0, 2, TimeUnit.SECONDS)
            completeOffEventLoop {
                acceptDone.awaitUninterruptibly()
                ioDone.awaitUninterruptibly()
                result.complete(null)
            }
        }
        return result
    }

    override fun <T> newStream(protocols: List<String>, peer: PeerId, vararg addr: Multiaddr): StreamPromise<T> {
        val promise = StreamPromise(CompletableFuture<Stream>(), CompletableFuture<T>())
        try {
            check(!stopped) { "Host was stopped" }
            require(protocols.any { bindingFor(it) != null }) { "This host has no binding for any of $protocols" }
            require(addr.isNotEmpty()) { "No address given to reach peer $peer" }
            dial(addr.toList(), 0, protocols, peer, promise, null)
        } catch (e: Exception) {
            failOffEventLoop(promise, e)
        }
        return promise
    }

    /** Tries [addrs] from [index] on, moving to the next one when a TCP connect fails. */
    private fun <T> dial(addrs: List<Multiaddr>, index: Int, protocols: List<String>, peer: PeerId, promise: StreamPromise<T>, lastError: Throwable?) {
        if (index >= addrs.size) {
            failOffEventLoop(promise, lastError ?: IllegalStateException("No address of $peer could be dialed"))
            return
        }
        val target = try {
            addrs[index].toInetSocketAddress()
        } catch (e: Exception) {
            dial(addrs, index + 1, protocols, peer, promise, e)
            return
        }
        Bootstrap()
            .group(ioGroup)
            .channel(NioSocketChannel::class.java)
            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT_MS)
            .handler(object : ChannelInitializer<SocketChannel>() {
                override fun initChannel(ch: SocketChannel) {
                    allChannels.add(ch)
                    ch.pipeline().addLast(DialerHandshake(this@NettyHost, protocols, peer, promise))
                }
            })
            .connect(target)
            .addListener { connected ->
                if (!connected.isSuccess) dial(addrs, index + 1, protocols, peer, promise, connected.cause())
            }
    }
}
