// Stand-in for jvm-libp2p's io.libp2p.core Host, Network and StreamPromise. The implementation is
// io.libp2p.host.NettyHost (plain TCP through Netty, one connection per stream); it is unencrypted
// and does not talk to real libp2p nodes.
package io.libp2p.core

import io.libp2p.core.multiformats.Multiaddr
import java.util.concurrent.CompletableFuture

interface Network {
    /** The connections open right now (a new snapshot on every read). */
    val connections: List<Connection>
}

interface Host {
    val peerId: PeerId
    val network: Network

    /** The configured listen addresses; after [start] with the ports actually bound. */
    fun listenAddresses(): List<Multiaddr>

    fun start(): CompletableFuture<Void>

    fun stop(): CompletableFuture<Void>

    /**
     * Dials [peer] at [addr] (tried in order) and negotiates the first of [protocols] that the
     * remote supports. The promise fails on refusal, on an unreachable address, or when the peer
     * answering is not [peer].
     */
    fun <T> newStream(protocols: List<String>, peer: PeerId, vararg addr: Multiaddr): StreamPromise<T>
}

/** [stream] completes once the protocol is agreed, [controller] once the protocol binding has set the stream up. */
data class StreamPromise<T>(
    val stream: CompletableFuture<Stream>,
    val controller: CompletableFuture<T>,
)
