package foundation.url.protocol

import community.kotlin.clocks.simple.Clock
import io.libp2p.core.Host
import io.libp2p.core.Stream
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Relay service for peers that accept registrations from other peers.
 *
 * Tracks registered peers and their capabilities for routing decisions.
 */
class RelayService(
    /** The libp2p host for network operations */
    val host: Host,
    /** Registry of known peers for routing decisions */
    private val peerRegistry: PeerRegistry,
    /** Configuration for relay behavior */
    private val config: RelayConfig = RelayConfig(),
    /** Clock abstraction for time operations */
    private val clock: Clock = SystemClock
) : AutoCloseable {

    /** Gossip handler for notifying about new peer registrations */
    private var gossipHandler: GossipHandler? = null
    
    override fun close() {
        // Best-effort notification: compare-and-remove per peer so concurrent closes
        // do not double-emit. Only the thread that actually removes a given registration notifies.
        val snapshot = registeredPeers.entries.toList()
        for ((remotePeerId, registration) in snapshot) {
            if (registeredPeers.remove(remotePeerId, registration)) {
                try {
                    registration.controller.sendMessage(
                        RelayProtocol.RelayUnregister(remotePeerId).toJson(),
                    )
                } catch (error: Exception) {
                    if (urlProtocolDebugLogging) {
                        println("[RELAY] Failed to send RELAY_UNREGISTER to $remotePeerId during shutdown: ${error.message}")
                    }
                }
            }
        }
        registeredPeers.clear()
    }
    
    /** Active registrations */
    private val registeredPeers = ConcurrentHashMap<String, RegisteredPeer>()

    /** Routing table for finding paths to non-directly-connected peers */
    private val routingTable = RoutingTable(host.peerId.toString())

    /**
     * Cached service announcements for replay to newly registered peers.
     * Key is serviceId, value is the announcement JSON.
     */
    private val cachedServiceAnnouncements = ConcurrentHashMap<String, JSONObject>()

    internal fun handleRegister(
        request: RelayProtocol.RelayRegister,
        controller: RelayMessageSender,
        stream: Stream,
    ) {
        // Check if we can accept the registration
        val response = when {
            !config.enableRelay -> {
                RelayProtocol.RelayRegisterAck(
                    requestId = request.requestId,
                    success = false,
                    relayPeerId = peerId,
                    message = "This peer does not accept relay registrations"
                )
            }
            registeredPeers.size >= config.maxClients -> {
                RelayProtocol.RelayRegisterAck(
                    requestId = request.requestId,
                    success = false,
                    relayPeerId = peerId,
                    message = "Relay at capacity"
                )
            }
            else -> {
                RelayProtocol.RelayRegisterAck(
                    requestId = request.requestId,
                    success = true,
                    relayPeerId = peerId,
                    expiresAt = clock.currentTimeMillis() + config.registrationTimeoutMs
                )
            }
        }

        if (response.success) {
            // Install the new controller and add the neighbor BEFORE writing the ACK.
            // `sendAckAndRelease` buffers every routed/forwarded send targeted at this peer
            // until the ACK flushes, preserving strict `RELAY_REGISTER_ACK → downstream`
            // wire ordering.
            val ackGatedController = AckGatedRelayMessageSender(controller)
            val registration =
                RegisteredPeer(
                    peerId = request.peerId,
                    advertisedServices = request.advertisedServices,
                    multiaddresses = request.multiaddresses,
                    controller = ackGatedController,
                    stream = stream,
                    lastHeartbeat = clock.currentTimeMillis(),
                    registeredAt = clock.currentTimeMillis(),
                    expiresAt = clock.currentTimeMillis() + config.registrationTimeoutMs,
                )
            val previousRegistration = registeredPeers.put(request.peerId, registration)

            // Peer addresses for the registry, including the circuit relay address through this relay.
            val registeredPeerAddresses = (request.multiaddresses +
                circuitRelayAddress(host, peerId, request.peerId)).distinct()

            // Add peer as routing neighbor and update Link State Advertisement.
            // The controller allows sending messages through the relay connection.
            // It is already ack-gated, so sends issued after this point are buffered until the
            // ACK below is written.
            routingTable.addNeighbor(request.peerId, ackGatedController)
            // Update our LSA to advertise the new neighbor
            updateLocalLinkStateAdvertisement()

            if (urlProtocolDebugLogging) println("[RELAY] Added ${request.peerId} as routing neighbor")

            // Broadcast routing table to all peers so they know about the new neighbor.
            // These sends also go through `ackGatedController.sendMessage(...)` and are
            // buffered behind the ACK gate.
            broadcastDistanceVector()

            // Write the ACK as the first post-registration frame on the new stream, then
            // release the buffer in arrival order.
            try {
                val buffered = ackGatedController.sendAckAndRelease(response.toJson())
                for (msg in buffered) {
                    try {
                        controller.sendMessage(msg)
                    } catch (e: Exception) {
                        if (urlProtocolDebugLogging) {
                            println("[RELAY] Failed to flush post-ACK buffered registration message to ${request.peerId}: ${e.message}")
                        }
                    }
                }
                // Post-ACK transition: once the buffered messages are flushed, swap the
                // ack-gated wrapper for the raw sender.
                if (registeredPeers.replace(
                        request.peerId,
                        registration,
                        registration.copy(controller = controller),
                    )
                ) {
                    routingTable.addNeighbor(request.peerId, controller)
                }
            } catch (e: Exception) {
                // ACK write failed — roll back the registration state.
                if (registeredPeers.remove(request.peerId, registration)) {
                    if (previousRegistration != null) {
                        registeredPeers[request.peerId] = previousRegistration
                        routingTable.addNeighbor(request.peerId, previousRegistration.controller)
                    } else {
                        routingTable.removeNeighbor(request.peerId)
                    }
                }
                throw e
            }

            // Now that the ACK has been flushed, register the peer in the PeerRegistry and
            // notify gossip.
            val registeredPeer = Libp2pPeer.remote(
                peerId = request.peerId,
                multiaddrs = registeredPeerAddresses,
                serviceIds = request.advertisedServices
            )
            peerRegistry.addPeer(registeredPeer)

            // Notify gossip handler about the new peer.
            gossipHandler?.onPeerRegisteredWithRelay(
                PeerInfo(
                    peerId = request.peerId,
                    addrs = registeredPeerAddresses,
                    serviceIds = request.advertisedServices,
                ),
            )

            if (urlProtocolDebugLogging) println("[RELAY] Notified gossip handler of peer registration: ${request.peerId}")
        } else {
            // Rejection path — the peer isn't in the routing table, so the ACK is sent directly.
            controller.sendMessage(response.toJson())
        }

        // If registration was accepted, send peer list to the NEW peer and broadcast to existing peers
        if (response.success) {
            // Get our relay base address for building circuit relay addresses (public or private)
            val effectiveAddrs = PublicAddressDiscovery
                .getEffectiveAddresses(host.listenAddresses(), peerId)
            val relayFullAddr = effectiveAddrs.firstOrNull() ?: ""
            val relayBaseAddr = relayFullAddr.replace(Regex("/p2p/[^/]+$"), "")
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Using relay base address: $relayBaseAddr (from effective: $relayFullAddr)")
            
            // 1. Send existing peers to the NEW peer so they discover who they can talk to
            val existingPeers = registeredPeers.values
                .filter { it.peerId != request.peerId }
                .map { reg ->
                    val circuitAddr = if (relayBaseAddr.isNotEmpty()) {
                        "$relayBaseAddr/p2p/$peerId/p2p-circuit/p2p/${reg.peerId}"
                    } else {
                        "/p2p/$peerId/p2p-circuit/p2p/${reg.peerId}"
                    }
                    val combinedAddresses = (reg.multiaddresses + circuitAddr).distinct()
                    RelayProtocol.RelayPeerList.PeerListEntry(
                        peerId = reg.peerId,
                        multiaddresses = combinedAddresses,
                        advertisedServices = reg.advertisedServices
                    )
                }
            if (existingPeers.isNotEmpty()) {
                val peerListForNewPeer = RelayProtocol.RelayPeerList(
                    peers = existingPeers,
                    sourceRelayId = peerId
                )
                try {
                    controller.sendMessage(peerListForNewPeer.toJson())
                    if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Sent ${existingPeers.size} existing peers to new peer ${request.peerId}")
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Failed to send peer list to new peer: ${e.message}")
                }
            }

            // 2. Replay cached service announcements to the NEW peer so it can discover services on this relay.
            //
            // Skip entries that are older than the stale threshold and whose originating provider
            // has no live registration with this relay.
            if (cachedServiceAnnouncements.isNotEmpty()) {
                var replayCount = 0
                val replayNow = clock.currentTimeMillis()
                val staleThresholdMs = 300_000L // 5 minutes
                for ((serviceId, announcement) in cachedServiceAnnouncements) {
                    // Check whether the provider peer still has a live registration.
                    val providerPeerId = announcement.optString("providerPeerId", "")
                    val providerReg = registeredPeers[providerPeerId]
                    val providerStillConnected = providerReg != null && providerReg.expiresAt >= replayNow

                    if (!providerStillConnected) {
                        // Provider has no live registration; replay only if the announcement itself is recent.
                        val announcementTimestamp = announcement.optLong("timestamp", 0L)
                        val announcementAge = replayNow - announcementTimestamp
                        if (announcementAge > staleThresholdMs) {
                            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Skipping replay of stale cached announcement '$serviceId' to ${request.peerId.take(8)}: provider ${providerPeerId.take(12)} has no live registration and announcement ts=${announcementTimestamp} is older than ${staleThresholdMs}ms")
                            continue
                        }
                    }

                    try {
                        if (urlProtocolDebugLogging) {
                            println("[RELAY-DEBUG] Sending cached service announcement '$serviceId' (type=${announcement.optString("type")}) to ${request.peerId.take(8)}")
                        }
                        controller.sendMessage(announcement)
                        replayCount++
                        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Sent cached service announcement '$serviceId' to ${request.peerId.take(8)}")
                    } catch (e: Exception) {
                        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Failed to replay service announcement '$serviceId' to ${request.peerId}: ${e.message}")
                    }
                }
                if (replayCount > 0) {
                    if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Replayed $replayCount cached service announcements to new peer ${request.peerId}")
                }
            }
            
            // 3. Broadcast the new peer to all EXISTING peers (using circuit relay address)
            val newPeerCircuitAddr = circuitRelayAddress(host, peerId, request.peerId)
            val newPeerAllAddresses = (request.multiaddresses + newPeerCircuitAddr).distinct()
            val newPeerEntry = RelayProtocol.RelayPeerList.PeerListEntry(
                peerId = request.peerId,
                multiaddresses = newPeerAllAddresses,
                advertisedServices = request.advertisedServices
            )
            val newPeerList = RelayProtocol.RelayPeerList(
                peers = listOf(newPeerEntry),
                sourceRelayId = peerId
            )
            // Send to all existing peers (except the new one)
            for ((existingPeerId, existingReg) in registeredPeers) {
                if (existingPeerId != request.peerId) {
                    try {
                        existingReg.controller.sendMessage(newPeerList.toJson())
                        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Broadcast new peer ${request.peerId} to existing peer $existingPeerId")
                    } catch (e: Exception) {
                        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Failed to broadcast to $existingPeerId: ${e.message}")
                    }
                }
            }
        }
    }

    /**
     * Handles an unregistration request from a peer.
     * Removes the peer from the routing table so it is no longer reachable via the relay.
     */
    internal fun handleUnregister(
        request: RelayProtocol.RelayUnregister,
        controller: RelayMessageSender,
    ) {
        // Remove from registered peers
        val removedReg = registeredPeers.remove(request.peerId)
        if (removedReg != null) {
            // Withdraw all services provided by the unregistering peer
            withdrawServicesForPeer(request.peerId, removedReg)
        }

        // Remove from routing table and update LSA.
        // This prevents other peers from routing to a peer that has explicitly left the relay.
        routingTable.removeNeighbor(request.peerId)
        updateLocalLinkStateAdvertisement()

        if (urlProtocolDebugLogging) println("[RELAY] Removed ${request.peerId} from routing neighbors")
    }

}
