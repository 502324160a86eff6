// Stand-in for jvm-libp2p's io.libp2p.core.multistream ProtocolDescriptor, ProtocolBinding and
// StrictProtocolBinding. Negotiation here is the stand-in's own one-round handshake
// (io.libp2p.host.Handshake), not multistream-select; the stand-in is unencrypted and does not talk
// to real libp2p nodes.
package io.libp2p.core.multistream

import io.libp2p.core.P2PChannel
import io.libp2p.core.P2PChannelHandler
import java.util.concurrent.CompletableFuture

/** The protocol ids a binding answers to, in order of preference. */
class ProtocolDescriptor(val announceProtocols: List<String>) {
    constructor(protocol: String) : this(listOf(protocol))

    fun matches(protocol: String): Boolean = protocol in announceProtocols
}

interface ProtocolBinding<out T> {
    val protocolDescriptor: ProtocolDescriptor

    /** Sets up [ch] for [selectedProtocol]; the future gives the controller for this side. */
    fun initChannel(ch: P2PChannel, selectedProtocol: String): CompletableFuture<out T>
}

/** A binding for exactly one protocol id, handing every stream to [protocol]. */
abstract class StrictProtocolBinding<T>(
    announce: String,
    private val protocol: P2PChannelHandler<T>,
) : ProtocolBinding<T> {
    override val protocolDescriptor: ProtocolDescriptor = ProtocolDescriptor(announce)

    override fun initChannel(ch: P2PChannel, selectedProtocol: String): CompletableFuture<out T> =
        protocol.initChannel(ch)
}
