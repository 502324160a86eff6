package foundation.url.protocol

import io.libp2p.core.Host
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

class RelayService(
    private val host: Host,
    private val config: RelayConfig
) : AutoCloseable {

    /** Gossip handler for broadcasting announcements */
    private var gossipHandler: GossipHandler? = null

    // Runtime state
    private val started = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    /** Peers registered with this relay */
    private val registeredPeers = ConcurrentHashMap<String, RegisteredPeer>()

    /** Distance vector routing table (Bellman-Ford) */
    private val routingTable = RoutingTable(getPeerId())

    /** Link-state routing table. */
    private val linkStateRoutingTable = LinkStateRoutingTable(getPeerId())

    /** Link-state hop counts by local neighbor for diagnostics and tests. */
    private val linkStateForwardingCounts = ConcurrentHashMap<String, AtomicInteger>()
    /** Relay hop counts by local neighbor for diagnostics and tests. */
    private val relayForwardingCounts = ConcurrentHashMap<String, AtomicInteger>()
    /** Configured costs for currently reachable direct link-state links. */
    private val linkStateLinkCosts = ConcurrentHashMap<String, Long>()
    /** Most recently advertised local direct-link signature. */
    private val lastAdvertisedLinkSignature = AtomicReference<List<Pair<String, Long>>?>(null)

    /** Diagnostic queue for active relay warning/quarantine effects. */
    private val relayWarningEffects = ConcurrentLinkedQueue<RelayWarningEffect>()

    /** Cache of full service announcements, keyed by service identifier. */
    private val cachedServiceAnnouncements = ConcurrentHashMap<String, JSONObject>()

    /**
     * Withdrawal timestamps keyed by "serviceIdentifier::providerPeerId".
     * Consulted by [cacheServiceAnnouncement] to discard any cache write whose
     * announcement timestamp is <= the recorded withdrawal timestamp, preventing
     * resurrection of withdrawn services.
     */
    private val cacheWithdrawalTimestamps = java.util.concurrent.ConcurrentHashMap<String, Long>()

    /** Relay connection if we're connected via a relay */
    private var relayConnection: RelayConnection? = null

    /** Scheduler for periodic tasks */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "relay-service").apply { isDaemon = true }
    }

    /**
     * Start relay service (periodic tasks, etc.).
     */
    fun start() {
        // Only the first call schedules tasks; repeated calls return without adding duplicate
        // periodic jobs.
        if (!started.compareAndSet(false, true)) {
            return
        }

        // Start cleanup task
        executor.scheduleAtFixedRate(
            { cleanupExpiredRegistrations() },
            config.registrationTimeoutMs,
            config.registrationTimeoutMs / 2,
            TimeUnit.MILLISECONDS
        )

        // Start distance-vector broadcast task (every 30 seconds)
        executor.scheduleAtFixedRate(
            { broadcastDistanceVector() },
            30_000,
            30_000,
            TimeUnit.MILLISECONDS
        )

        // Start route pruning task (every 60 seconds)
        executor.scheduleAtFixedRate(
            {
                routingTable.pruneStaleRoutes()
            },
            60_000,
            60_000,
            TimeUnit.MILLISECONDS
        )

        // Start link-state advertisement expiry task (every 60 seconds).
        executor.scheduleAtFixedRate(
            {
                linkStateRoutingTable.expireStaleAdvertisements()
            },
            60_000,
            60_000,
            TimeUnit.MILLISECONDS
        )

        // Periodically refresh and flood the local direct-link advertisement.
        executor.scheduleAtFixedRate(
            { refreshLocalLinkStateAdvertisement() },
            100_000,
            100_000,
            TimeUnit.MILLISECONDS
        )

        // Announce ourselves if we're a relay
        if (isRelaying()) {
            announceAsRelay()
            // Periodically re-announce when an interval is configured.
            val announceIntervalMs = config.relayAnnounceIntervalMs
            // A zero or negative interval disables re-announcing; the single announcement above
            // still happens.
            if (announceIntervalMs > 0) {
                // Each run catches its own exceptions, because an exception thrown from a
                // scheduleAtFixedRate task cancels all later runs of that task.
                executor.scheduleAtFixedRate(
                    {
                        try {
                            announceAsRelay()
                        } catch (e: Exception) {
                            if (urlProtocolDebugLogging) println("[RELAY] Periodic re-announce failed: ${e.message}")
                        }
                    },
                    announceIntervalMs,
                    announceIntervalMs,
                    TimeUnit.MILLISECONDS
                )
            }
        }
    }

    /**
     * Broadcast distance-vector routing table to all peers.
     */
    private fun broadcastDistanceVector() {
        // The outer catch keeps the periodic broadcast alive if iteration itself throws, since an
        // uncaught exception would stop the scheduled task.
        try {
            // Send DV to registered peers
            for ((peerId, registered) in registeredPeers) {
                try {
                    // The vector is generated per recipient because it depends on the peer it is
                    // sent to.
                    val dv = routingTable.generateDistanceVector(peerId)
                    registered.controller.sendMessage(dv.toJson())
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) println("[ROUTING] Failed to send distance_vector to $peerId: ${e.message}")
                }
            }

            // Send DV to relay connection
            relayConnection?.let { conn ->
                try {
                    val dv = routingTable.generateDistanceVector(conn.relayPeerId)
                    conn.sendMessage(dv.toJson())
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) println("[ROUTING] Failed to send distance_vector to relay: ${e.message}")
                }
            }

            if (urlProtocolDebugLogging) println("[ROUTING] Broadcast distance_vector to ${registeredPeers.size} peers + relay")
        } catch (e: Exception) {
            if (urlProtocolDebugLogging) println("[ROUTING] Error broadcasting distance_vector: ${e.message}")
        }
    }

    /**
     * Link-state next-hop table.
     */
    fun linkStateNextHopTable(): Map<String, String> = linkStateRoutingTable.nextHopTable()

    /**
     * Link-state forwards by local next hop.
     */
    fun linkStateForwardingCountsByNextHop(): Map<String, Int> =
        linkStateForwardingCounts.mapValues { it.value.get() }.toSortedMap()

    /** Relay forwards by local next hop. */
    fun relayForwardingCountsByNextHop(): Map<String, Int> =
        relayForwardingCounts.mapValues { it.value.get() }.toSortedMap()

    /**
     * Snapshot of active relay warning/quarantine effects for diagnostics.
     */
    fun relayWarningEffectsSnapshot(): List<RelayWarningEffect> =
        relayWarningEffects.toList()

    /**
     * Override the current local cost for a reachable direct link.
     */
    fun setDirectLinkCostForTesting(peerId: String, cost: Long) {
        require(peerId.isNotBlank()) { "Invalid direct link cost override: peerId must not be blank." }
        // Zero or negative costs are rejected because link costs must be positive for path
        // selection.
        require(cost > 0) { "Invalid direct link cost override for peer '$peerId': cost was $cost, but link costs must be positive." }
        linkStateLinkCosts[peerId] = cost
        // Forced so the new cost is flooded even if the signature bookkeeping already matches.
        updateLocalLinkStateAdvertisement(force = true)
    }

    /**
     * Process a link-state advertisement, reflooding it when the routing table
     * asks for it. Returns whether the advertisement was accepted.
     */
    fun receiveLinkStateAdvertisement(advertisement: LinkStateAdvertisement): Boolean {
        val decision = linkStateRoutingTable.processAdvertisement(advertisement)
        if (decision.shouldReflood) {
            broadcastLinkStateAdvertisement(advertisement)
        }
        return decision.accepted
    }

    /**
     * Force a fresh local direct-links advertisement to be flooded.
     *
     * Also scheduled periodically by [start].
     */
    fun refreshLocalLinkStateAdvertisement() {
        val advertisement = linkStateRoutingTable.refreshLocalAdvertisement()
        // The signature is stored before flooding so a following updateLocalLinkStateAdvertisement
        // call with the same links does not flood again.
        lastAdvertisedLinkSignature.set(advertisement.links.map { it.peerId to it.cost })
        broadcastLinkStateAdvertisement(advertisement)
    }

    /**
     * Flood a new local LSA only when the observable direct-link signature
     * changes, or always when [force] is set.
     */
    private fun updateLocalLinkStateAdvertisement(force: Boolean = false) {
        val links = currentDirectLinkStateLinks()
        val newSignature = links.map { it.peerId to it.cost }
        // getAndSet records the new signature even when nothing is flooded, so the next call
        // compares against the latest observed links rather than the last one actually sent.
        val previousSignature = lastAdvertisedLinkSignature.getAndSet(newSignature)
        // A forced call floods even an unchanged signature, which lets a cost override take effect
        // immediately.
        if (!force && previousSignature == newSignature) {
            return
        }

        val advertisement = linkStateRoutingTable.setLocalLinks(links)
        broadcastLinkStateAdvertisement(advertisement)
    }

    private fun currentDirectLinkStateLinks(): List<LinkStateAdvertisement.Link> {
        val links = linkedMapOf<String, Long>()

        for ((peerId, registration) in registeredPeers) {
            if (!registration.controller.isClosed) {
                // A link without an override costs 1, so every live direct neighbor is always
                // advertised with a positive cost.
                links[peerId] = linkStateLinkCosts[peerId] ?: 1L
            }
        }

        relayConnection?.let { connection ->
            if (!connection.controller.isClosed) {
                // The relay is keyed by its peer id in the same map, so if it is also a registered
                // peer it appears once, with the relay connection's entry written last.
                links[connection.relayPeerId] = linkStateLinkCosts[connection.relayPeerId] ?: 1L
            }
        }

        // Sorting by peer id gives a stable order, so the signature comparison sees equal link
        // sets as equal whatever the map iteration order was.
        return links.entries
            .map { (peerId, cost) -> LinkStateAdvertisement.Link(peerId, cost) }
            .sortedWith(compareBy<LinkStateAdvertisement.Link>({ it.peerId }).thenBy { it.cost })
    }

    private fun broadcastLinkStateAdvertisement(
        advertisement: LinkStateAdvertisement,
        excludePeerId: String? = null
    ): Int {
        val json = advertisement.toJson()
        var sent = 0

        // Each send is caught separately so one failing peer does not stop the flood to the rest;
        // only successful sends are counted.
        for ((peerId, registered) in registeredPeers) {
            if (peerId == excludePeerId) continue
            try {
                registered.controller.sendMessage(json)
                sent++
            } catch (e: Exception) {
                if (urlProtocolDebugLogging) println("[LINK-STATE] Failed to send LSA from ${advertisement.originPeerId} to $peerId: ${e.message}")
            }
        }

        relayConnection?.let { conn ->
            if (conn.relayPeerId != excludePeerId) {
                try {
                    conn.sendMessage(json)
                    sent++
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) println("[LINK-STATE] Failed to send LSA from ${advertisement.originPeerId} to relay ${conn.relayPeerId}: ${e.message}")
                }
            }
        }

        // Returns the number of peers and relay that accepted the message, which is 0 when there
        // is no one to send to.
        return sent
    }

    private fun processLinkStateAdvertisement(advertisement: LinkStateAdvertisement, senderPeerId: String) {
        val decision = linkStateRoutingTable.processAdvertisement(advertisement)
        if (decision.shouldReflood) {
            // The sender is excluded so a reflooded advertisement is not echoed straight back over
            // the link it arrived on.
            broadcastLinkStateAdvertisement(advertisement, excludePeerId = senderPeerId)
        }
    }

    private fun recordRelayForwarding(nextHopPeerId: String) {
        // computeIfAbsent creates the counter once per next hop, so concurrent forwards never lose
        // an increment.
        relayForwardingCounts.computeIfAbsent(nextHopPeerId) { AtomicInteger(0) }.incrementAndGet()
    }

    /**
     * Announce this peer as a relay via gossip.
     */
    fun announceAsRelay() {
        if (!isRelaying()) {
            return
        }

        // No announcement is sent after close, even from a periodic task that is still queued.
        if (closed.get()) {
            return
        }

        // Announced addresses come from PublicAddressDiscovery rather than raw listen addresses.
        val effectiveAddrs = PublicAddressDiscovery.getEffectiveAddresses(host.listenAddresses(), getPeerId())

        val announcement = RelayProtocol.RelayAnnouncement(
            messageId = RelayProtocol.nextMessageId(),
            peerId = getPeerId(),
            addresses = effectiveAddrs,
            maxReservations = config.maxClients,
            currentReservations = registeredPeers.size
        )

        // Without a gossip handler the announcement is built but not sent.
        if (gossipHandler != null) {
            broadcastRelayAnnouncement(announcement)
        }
    }

    /**
     * Broadcast relay announcement via gossip.
     */
    private fun broadcastRelayAnnouncement(announcement: RelayProtocol.RelayAnnouncement) {
        val gossip = gossipHandler ?: return
        val broadcastCount = gossip.broadcastGossipMessage(announcement.toJson())
        if (urlProtocolDebugLogging) println("[RELAY] Broadcast relay announcement to $broadcastCount peers: ${announcement.peerId}")
    }

    /**
     * Forward gossip message to all registered (reservation-holding) peers except the sender.
     */
    fun forwardGossipToRegisteredPeers(message: JSONObject, excludePeerId: String? = null): Int {
        var count = 0
        // The type is read only for logging and defaults to "unknown" when absent.
        val msgType = message.optString("type", "unknown")
        for ((peerId, reg) in registeredPeers) {
            if (peerId != excludePeerId) {
                try {
                    reg.controller.sendMessage(message)
                    if (urlProtocolDebugLogging) println("[RELAY] Forwarded $msgType to peer $peerId")
                    count++
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) println("[RELAY] Failed to forward gossip to registered peer $peerId: ${e.message}")
                }
            }
        }
        return count
    }

    /**
     * Store a full service announcement JSON (including attributes) in the relay cache.
     *
     * If a withdrawal timestamp is recorded for this (serviceIdentifier, providerPeerId)
     * pair, any write whose `timestamp` is <= that value is silently discarded.
     */
    fun cacheServiceAnnouncement(serviceIdentifier: String, message: JSONObject) {
        // When relaying is disabled nothing is cached, tombstones included.
        if (!config.enableRelay) return
        val providerPeerId = message.optString("providerPeerId", "")
        val announcementTimestamp = message.optLong("timestamp", 0L)
        // Without a provider peer id there is no tombstone key to check, so such announcements are
        // always cached.
        if (providerPeerId.isNotEmpty()) {
            val tombstoneKey = "$serviceIdentifier::$providerPeerId"
            val withdrawalTs = cacheWithdrawalTimestamps[tombstoneKey]
            // Ties count as stale: an announcement carrying exactly the withdrawal timestamp is
            // discarded, so a withdrawal and an announcement from the same instant never resurrect
            // the service.
            if (withdrawalTs != null && announcementTimestamp <= withdrawalTs) {
                if (urlProtocolDebugLogging) println("[RELAY] Rejecting stale cache write for '$serviceIdentifier' from ${providerPeerId.takeLast(8)} — announcement ts=$announcementTimestamp <= recorded withdrawal ts=$withdrawalTs")
                return
            }
        }
        // One entry per service identifier: a later announcement from a different provider
        // replaces the earlier one.
        cachedServiceAnnouncements[serviceIdentifier] = message
    }

}

/** Registered peer info */
private data class RegisteredPeer(
    val peerId: String,
    val controller: RelayController,
    val ttlMs: Long,
    val registeredAtMs: Long
)

internal enum class RoutingDecisionKind {
    PEER_ROUTE,
    RELAY_REGISTERED_CLIENT,
    UNIVERSAL_RELAY,
    NO_DIRECT_ROUTE_DROPPED
}

internal data class RoutingDecision(
    val kind: RoutingDecisionKind,
    val nextHopPeerId: String? = null,
    val destinationPeerId: String,
    val ttl: Int? = null,
    val reason: String? = null
) {
    /**
     * Alias for nextHopPeerId.
     */
    val viaPeer: String? get() = nextHopPeerId
}

/** Result of relay reservation attempt */
data class RelayReservation(
    val ttlMs: Long,
    val maxDataBytes: Long,
    val reservationId: String
)

/**
 * Gossip handler interface for relay announcements.
 */
interface GossipHandler {
    /** Broadcast a message to ALL gossip peers (for relay announcements, etc.) */
    fun broadcastGossipMessage(message: JSONObject): Int
}

/**
 * Connection through a relay.
 */
class RelayConnection(
    val relayPeerId: String,
    internal val controller: RelayController
) : AutoCloseable {

    override fun close() {
        controller.close()
    }

    fun sendMessage(message: JSONObject) {
        controller.sendMessage(message)
    }

    fun receiveMessage(timeoutMs: Long): JSONObject? {
        return controller.receiveMessage(timeoutMs)
    }

    fun isClosed(): Boolean = controller.isClosed
}

/**
 * Exception for relay issues.
 */
class RelayException(message: String) : Exception(message)
