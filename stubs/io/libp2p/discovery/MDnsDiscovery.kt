// Stand-in for jvm-libp2p's io.libp2p.discovery.MDnsDiscovery. A plain stand-in: it sends and
// receives no mDNS packets and never calls its listeners; the project's own UDP beacon in
// LanPeerDiscovery does the LAN discovery. Part of a small libp2p stand-in that is unencrypted and
// does not talk to real libp2p nodes.
package io.libp2p.discovery

import io.libp2p.core.Host
import io.libp2p.core.PeerInfo
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList

class MDnsDiscovery(
    private val host: Host,
    private val serviceTag: String,
    private val queryInterval: Int,
    private val address: InetAddress,
) {
    /** Called for each peer found; never called by this stand-in. */
    val newPeerFoundListeners: MutableCollection<(PeerInfo) -> Unit> = CopyOnWriteArrayList()

    fun start(): CompletableFuture<Void> = CompletableFuture.completedFuture(null)

    fun stop(): CompletableFuture<Void> = CompletableFuture.completedFuture(null)
}
