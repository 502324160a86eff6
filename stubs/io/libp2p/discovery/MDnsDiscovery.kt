// Stand-in for jvm-libp2p's io.libp2p.discovery.MDnsDiscovery, handed on to jmdns (org.jmdns).
// On start it opens jmdns on one address, announces the host as one service instance of type
// serviceTag whose TXT record carries its peer id and its TCP listen addresses, and reports every
// other instance of that type that jmdns resolves to newPeerFoundListeners. The record is this
// stand-in's own, not the one real libp2p nodes announce; part of a small libp2p stand-in that is
// unencrypted and does not talk to real libp2p nodes.
package io.libp2p.discovery

import io.libp2p.core.Host
import io.libp2p.core.PeerId
import io.libp2p.core.PeerInfo
import io.libp2p.core.multiformats.Multiaddr
import java.net.Inet6Address
import java.net.InetAddress
import java.util.Timer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener
import kotlin.concurrent.schedule

class MDnsDiscovery(
    private val host: Host,
    private val serviceTag: String,
    private val queryInterval: Int,
    private val address: InetAddress,
) {
    /** Called for each peer that jmdns resolves, on a jmdns or timer thread; this host's own announcement may come back too. */
    val newPeerFoundListeners: MutableCollection<(PeerInfo) -> Unit> = CopyOnWriteArrayList()

    private val timer = Timer("mdns-query-${address.hostAddress}", true)

    @Volatile
    private var opened: CompletableFuture<JmDNS>? = null

    /** Opens jmdns on [address], announces this host (when it has a TCP address of that family) and starts listening. */
    fun start(): CompletableFuture<Void> {
        val future = CompletableFuture.supplyAsync {
            val jmdns = JmDNS.create(address)
            try {
                jmdns.addServiceListener(serviceTag, object : ServiceListener {
                    override fun serviceAdded(event: ServiceEvent) {}

                    override fun serviceRemoved(event: ServiceEvent) {}

                    override fun serviceResolved(event: ServiceEvent) = report(event.info)
                })
                val addresses = announcedAddresses()
                if (addresses.isNotEmpty()) {
                    val port = addresses.first().substringAfter("/tcp/").substringBefore('/').toInt()
                    val txt = mapOf("peerId" to host.peerId.toBase58(), "addrs" to addresses.joinToString(" "))
                    jmdns.registerService(ServiceInfo.create(serviceTag, host.peerId.toBase58(), port, 0, 0, txt))
                }
                // jmdns answers and re-queries on its own; each pass reports what it has resolved.
                val periodMs = queryInterval * 1000L
                timer.schedule(periodMs, periodMs) { jmdns.list(serviceTag, 0).forEach(::report) }
            } catch (e: Exception) {
                jmdns.close()
                throw e
            }
            jmdns
        }
        opened = future
        return future.thenAccept { }
    }

    /**
     * Closes jmdns, which unregisters the announcement (its goodbye) first; a discovery that failed
     * to start stops without error.
     */
    fun stop(): CompletableFuture<Void> {
        timer.cancel()
        val jmdns = opened ?: return CompletableFuture.completedFuture(null)
        return jmdns.thenAccept { it.close() }.exceptionally { null }
    }

    /** The host's TCP listen addresses of [address]'s family, a wildcard host replaced by [address]. */
    private fun announcedAddresses(): List<String> {
        val family = if (address is Inet6Address) "ip6" else "ip4"
        val wildcard = if (address is Inet6Address) "/ip6/::/" else "/ip4/0.0.0.0/"
        return host.listenAddresses()
            .map { it.toString() }
            .filter { it.startsWith("/$family/") && "/tcp/" in it }
            .map { it.replace(wildcard, "/$family/${address.hostAddress.substringBefore('%')}/") }
    }

    private fun report(info: ServiceInfo) {
        val peerInfo = try {
            val peerId = PeerId.fromBase58(info.getPropertyString("peerId") ?: return)
            PeerInfo(peerId, (info.getPropertyString("addrs") ?: "").split(' ').filter { it.isNotBlank() }.map(::Multiaddr))
        } catch (e: Exception) {
            // Another program's instance of this type, or a malformed record: not a peer.
            return
        }
        newPeerFoundListeners.forEach { it(peerInfo) }
    }
}
