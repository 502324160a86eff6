// Stand-in for jvm-libp2p's io.libp2p.core.dsl `host { ... }` builder. Transports, secure channels
// and muxers are accepted and have no effect: the host built is io.libp2p.host.NettyHost, which
// speaks plain TCP with one connection per stream; it is unencrypted and does not talk to real
// libp2p nodes.
package io.libp2p.core.dsl

import io.libp2p.core.ChannelVisitor
import io.libp2p.core.Host
import io.libp2p.core.P2PChannel
import io.libp2p.core.Stream
import io.libp2p.core.crypto.PrivKey
import io.libp2p.core.multiformats.Multiaddr
import io.libp2p.core.multistream.ProtocolBinding
import io.libp2p.core.mux.StreamMuxerProtocol
import io.libp2p.host.NettyHost
import java.util.concurrent.CopyOnWriteArrayList

fun host(fn: Builder.() -> Unit): Host = Builder().apply(fn).build()

class Builder {
    private val identityBuilder = IdentityBuilder()
    private val transportsBuilder = TransportsBuilder()
    private val secureChannelsBuilder = SecureChannelsBuilder()
    private val muxersBuilder = MuxersBuilder()
    private val networkBuilder = NetworkConfigBuilder()
    private val protocolsBuilder = ProtocolsBuilder()
    private val debugBuilder = DebugBuilder()

    fun identity(fn: IdentityBuilder.() -> Unit) = identityBuilder.fn()
    fun transports(fn: TransportsBuilder.() -> Unit) = transportsBuilder.fn()
    fun secureChannels(fn: SecureChannelsBuilder.() -> Unit) = secureChannelsBuilder.fn()
    fun muxers(fn: MuxersBuilder.() -> Unit) = muxersBuilder.fn()
    fun network(fn: NetworkConfigBuilder.() -> Unit) = networkBuilder.fn()
    fun protocols(fn: ProtocolsBuilder.() -> Unit) = protocolsBuilder.fn()
    fun debug(fn: DebugBuilder.() -> Unit) = debugBuilder.fn()

    /** Parses the listen addresses; throws if no identity was given or an address is malformed. */
    fun build(): Host {
        val keyFactory = identityBuilder.factory ?: throw IllegalStateException("host { identity { setFactory { ... } } } is required")
        return NettyHost(
            privKey = keyFactory(),
            listenAddrs = networkBuilder.listenAddrs.map(::Multiaddr),
            bindings = protocolsBuilder.bindings.toList(),
            streamVisitors = debugBuilder.streamPreHandler.handlers.toList(),
        )
    }
}

class IdentityBuilder {
    internal var factory: (() -> PrivKey)? = null

    fun setFactory(fn: () -> PrivKey) {
        factory = fn
    }
}

class TransportsBuilder {
    operator fun (() -> Any).unaryPlus() {}
}

class SecureChannelsBuilder {
    fun add(factory: () -> Any) {}
}

class MuxersBuilder {
    operator fun StreamMuxerProtocol.unaryPlus() {}
}

class NetworkConfigBuilder {
    internal val listenAddrs = mutableListOf<String>()

    fun listen(vararg addrs: String) {
        listenAddrs += addrs
    }
}

class ProtocolsBuilder {
    internal val bindings = mutableListOf<ProtocolBinding<*>>()

    operator fun ProtocolBinding<*>.unaryPlus() {
        bindings += this
    }
}

class DebugBuilder {
    /** Visitors run on every new stream, inbound and outbound, before its protocol is set up. */
    val streamPreHandler = ChannelVisitorList<Stream>()
}

class ChannelVisitorList<C : P2PChannel> {
    internal val handlers = CopyOnWriteArrayList<ChannelVisitor<C>>()

    fun addHandler(handler: ChannelVisitor<C>) {
        handlers += handler
    }
}
