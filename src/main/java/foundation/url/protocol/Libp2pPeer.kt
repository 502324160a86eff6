/*
 * Models a bootstrap peer in one of two forms: a remote record with a null host, or the local node
 * backed by a libp2p Host. Only the local form can do network work, so discoverPeers,
 * requestIntroduction and ping each return an empty, null or false result when host is null. The
 * factories remote, local and fromJson all go through the private constructor, and toJson writes
 * the same four keys that fromJson reads. discoverPeers and ping are the only writers of lastSeen,
 * and each updates it only after a successful operation.
 */
package foundation.url.protocol

import io.libp2p.core.Host
import io.libp2p.core.PeerId
import io.libp2p.core.multiformats.Multiaddr
import io.libp2p.protocol.IdentifyController
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * A null host marks a remote record; multiaddresses and services are kept as given.
 */
class Libp2pPeer private constructor(
    private val host: Host?,
    private val remotePeerId: String,
    private val remoteMultiaddrs: List<String>,
    private val services: List<String>,
    private var lastSeen: Long
) : BootstrapPeer {

    companion object {
        fun remote(peerId: String, multiaddresses: List<String>, advertisedServices: List<String> = emptyList(), lastSeenTimestamp: Long = System.currentTimeMillis()): Libp2pPeer {
            return Libp2pPeer(null, peerId, multiaddresses, advertisedServices, lastSeenTimestamp)
        }

        fun local(host: Host, advertisedServices: List<String> = emptyList()): Libp2pPeer {
            // The peer id is the host's own id in base58, and the addresses are the host's current
            // listen addresses as strings, captured once at construction.
            return Libp2pPeer(host, host.peerId.toBase58(), host.listenAddresses().map { it.toString() }, advertisedServices, System.currentTimeMillis())
        }

        fun fromJson(json: JSONObject): Libp2pPeer {
            val pid = json.getString("peerId")
            val addrs = mutableListOf<String>()
            val addrArray = json.getJSONArray("multiaddresses")
            for (i in 0 until addrArray.length()) addrs.add(addrArray.getString(i))
            val svcs = mutableListOf<String>()
            if (json.has("advertisedServices")) {
                val svcArray = json.getJSONArray("advertisedServices")
                for (i in 0 until svcArray.length()) svcs.add(svcArray.getString(i))
            }
            // peerId and multiaddresses are required, and org.json throws when either is absent.
            // Missing advertisedServices gives an empty list, and a missing lastSeenTimestamp
            // defaults to the time of parsing.
            val lastSeen = json.optLong("lastSeenTimestamp", System.currentTimeMillis())
            return Libp2pPeer(null, pid, addrs, svcs, lastSeen)
        }
    }

    override val peerId: String
        get() = remotePeerId

    override val multiaddresses: List<String>
        get() = remoteMultiaddrs

    override val advertisedServices: List<String>
        get() = services

    override val lastSeenTimestamp: Long
        get() = lastSeen
    
    override fun discoverPeers(maxPeers: Int): List<BootstrapPeer> {
        val discovered = mutableListOf<BootstrapPeer>()
        // Remote records have no host to query, so they discover nothing.
        if (host == null) return emptyList()
        
        try {
            // Validate the stored peer id and address before using the host
            PeerId.fromBase58(remotePeerId)
            // PeerId.fromBase58 or Multiaddr throws on a malformed value, and the catch below
            // turns that into an empty result; an empty address list also returns early with
            // nothing found.
            val addr = remoteMultiaddrs.firstOrNull()?.let { Multiaddr(it) } ?: return discovered
            
            // Return the peers this host currently has connections to
            val connections = host.network.connections
                .filter { conn -> 
                    val remotePeerIdStr = conn.secureSession().remoteId.toBase58()
                    // Connections whose remote id equals the stored peer id are dropped, and
                    // take(maxPeers) is applied after this filter.
                    remotePeerIdStr != remotePeerId // Skip this peer's own id
                }
                .take(maxPeers)
            
            // Each connection becomes a host-less record holding only that connection's remote
            // address, no services, and the current time.
            discovered.addAll(connections.map { conn ->
                Libp2pPeer(null, conn.secureSession().remoteId.toBase58(), listOf(conn.remoteAddress().toString()), emptyList(), System.currentTimeMillis())
            })
            
            // Reached only when the whole scan succeeded; any exception leaves lastSeen unchanged.
            lastSeen = System.currentTimeMillis()
        } catch (e: Exception) {
        }
        
        return discovered
    }
    
    override fun requestIntroduction(targetPeerId: String): RendezvousInfo? {
        if (host == null) return null
        
        try {
            // Without a stored address there is nothing to reach the relay through, so no
            // introduction is offered.
            val addr = remoteMultiaddrs.firstOrNull() ?: return null
            
            // Create a relay address that goes through this bootstrap peer to reach the target
            val relayAddr = "/p2p/${peerId}/p2p-circuit/p2p/${targetPeerId}"
            
            // The relay address is this peer's first multiaddress, and the circuit looks like
            // /p2p/<relay>/p2p-circuit/p2p/<target>. The info expires ten minutes after this call.
            return RendezvousInfo(
                relayPeerId = peerId,
                relayMultiaddress = addr,
                reservationVoucher = "",
                expiresAt = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10L),
                circuitAddress = relayAddr
            )
        } catch (e: Exception) {
            return null
        }
    }
    
    override fun canRoute(serviceIdentifier: String): Boolean {
        // Blank identifiers never match, even if a blank entry was advertised.
        if (serviceIdentifier.isBlank()) return false
        return advertisedServices.contains(serviceIdentifier)
    }
    
    override fun ping(timeoutMs: Long): Boolean {
        if (host == null) return false
        
        // Any failure returns false: a malformed id or address, a failed stream, or the timeout
        // from get.
        return try {
            val peerId = PeerId.fromBase58(remotePeerId)
            val addr = remoteMultiaddrs.firstOrNull() ?: return false
            
            val multiaddr = Multiaddr(addr)
            
            // Open an identify stream to check that the peer is reachable
            val stream = host.newStream<IdentifyController>(listOf("/ipfs/id/1.0.0"), peerId, multiaddr)
            // The stream only shows that the peer is reachable, so it is closed once it opens,
            // also when that is after the timeout.
            stream.stream.thenAccept { it.close() }
            // get throws TimeoutException when the stream is not open within timeoutMs. The
            // thenAccept above still closes the stream if it opens later.
            stream.stream.get(timeoutMs, TimeUnit.MILLISECONDS)
            
            // lastSeen only moves forward when the identify stream actually opened.
            lastSeen = System.currentTimeMillis()
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Uses the same keys fromJson reads, so toJson followed by fromJson gives back a host-less
     * copy with equal fields.
     */
    override fun toJson(): JSONObject {
        val addrs = JSONArray()
        remoteMultiaddrs.forEach { addrs.put(it) }
        
        val svcs = JSONArray()
        services.forEach { svcs.put(it) }
        
        return JSONObject().apply {
            put("peerId", remotePeerId)
            put("multiaddresses", addrs)
            put("advertisedServices", svcs)
            put("lastSeenTimestamp", lastSeen)
        }
    }
}
