@file:JvmName("RelayDiscoveryKt")

package foundation.url.protocol

import community.kotlin.clocks.simple.Clock
import community.kotlin.clocks.simple.SystemClock
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

/**
 * Relay discovery and selection.
 *
 * Tracks known relays and selects the best one based on latency, capacity, or other factors.
 */
class RelayDiscovery(
    private val relayService: RelayService,
    private val peerRegistry: PeerRegistry,
    private val config: RelayConfig = RelayConfig(),
    private val clock: Clock = SystemClock()
) {
    // All known relays in the network
    private val knownRelays = ConcurrentHashMap<String, RelayInfo>()

    // Round-robin index for load balancing
    private var roundRobinIndex = 0

    /**
     * Get all known relays.
     */
    fun getAllRelays(): List<RelayInfo> = knownRelays.values.toList()

    /**
     * Get available relays (those with capacity).
     */
    fun getAvailableRelays(): List<RelayInfo> {
        return knownRelays.values.filter { it.hasCapacity() }
    }

    /**
     * Get publicly reachable relays (available relays with at least one
     * public direct multiaddress).
     */
    fun getPubliclyReachableRelays(): List<RelayInfo> {
        return getAvailableRelays().filter { relay ->
            relay.multiaddresses.any { addr ->
                isPublicAddress(addr)
            }
        }
    }

    /**
     * Check if a multiaddress represents a publicly reachable address.
     *
     * Delegates to `isPublicDirectMultiaddress`, which rejects relay circuit
     * addresses (/p2p-circuit/), IPv6 loopback (::1), IPv6 link-local (fe80:)
     * and non-public IPv4 ranges, and accepts DNS names.
     */
    internal fun isPublicAddress(addr: String): Boolean {
        return isPublicDirectMultiaddress(addr)
    }

    /**
     * Check if an IPv4 address is publicly reachable (not private, loopback,
     * link-local, unspecified, multicast or reserved).
     */
    internal fun isPublicIpv4(ip: String): Boolean {
        return isPublicIpv4Address(ip)
    }

    /**
     * Get total number of known relays.
     */
    fun getRelayCount(): Int = knownRelays.size

    /**
     * Process relay announcement from dedicated relay topic.
     */
    fun onRelayAnnouncement(announcement: RelayProtocol.RelayAnnouncement) {
        val relayInfo = RelayInfo(
            peerId = announcement.peerId,
            multiaddresses = announcement.multiaddresses,
            maxClients = announcement.maxClients,
            currentClients = announcement.currentClients,
            lastSeen = clock.currentTimeMillis(),
            metadata = announcement.metadata
        )

        val existing = knownRelays[announcement.peerId]
        // The announcement's own timestamp is compared against the locally stamped lastSeen of the
        // stored entry, so a replay or an older announcement is dropped only when its timestamp
        // does not exceed the time the previous one was received.
        if (existing == null || announcement.timestamp > existing.lastSeen) {
            knownRelays[announcement.peerId] = relayInfo

            // Add peer to registry
            val peer = Libp2pPeer.remote(
                peerId = announcement.peerId,
                multiaddresses = announcement.multiaddresses,
                advertisedServices = emptyList()
            )
            // The peer is registered with no advertised services; a relay announcement carries
            // only its addresses.
            peerRegistry.addPeer(peer)
        }
    }

    /**
     * Process relay withdrawal.
     */
    fun onRelayWithdrawal(withdrawal: RelayProtocol.RelayWithdrawal) {
        // Only the relay map is updated; the peer added to the registry on announcement stays
        // there.
        knownRelays.remove(withdrawal.peerId)
    }

    /**
     * Select the best relay based on configured strategy.
     *
     * Prefers publicly reachable relays and falls back to all available
     * relays when none are publicly reachable.
     */
    fun selectBestRelay(targetPeerId: String? = null): RelayInfo? {
        // Try to find publicly reachable relays first
        val publicRelays = getPubliclyReachableRelays()
        // Public relays take priority outright: when any exist, private-only relays are never
        // offered, whatever their latency.
        val candidates = if (publicRelays.isNotEmpty()) {
            if (urlProtocolDebugLogging) {
                println("[RELAY-DISCOVERY] Found ${publicRelays.size} publicly reachable relay(s), using those")
            }
            publicRelays
        } else {
            // Fall back to all available relays if no public relays found
            val allRelays = getAvailableRelays()
            if (urlProtocolDebugLogging) {
                println("[RELAY-DISCOVERY] No publicly reachable relays found, falling back to ${allRelays.size} available relay(s)")
            }
            allRelays
        }

        // Empty only when no relay has capacity, so callers must handle null.
        if (candidates.isEmpty()) {
            return null
        }

        return when (config.selectionStrategy) {
            RelaySelectionStrategy.FASTEST -> selectFastestRelay(candidates)
            RelaySelectionStrategy.RANDOM -> selectRandomRelay(candidates)
            RelaySelectionStrategy.ROUND_ROBIN -> selectRoundRobinRelay(candidates)
        }
    }

    /**
     * Select the relay with the lowest latency, measuring relays whose
     * latency is not yet known.
     */
    private fun selectFastestRelay(candidates: List<RelayInfo>): RelayInfo? {
        if (candidates.isEmpty()) return null
        if (candidates.size == 1) return candidates.first()

        // Measure latency for candidates that have none yet
        val relaysWithLatency = candidates.map { relay ->
            if (relay.latencyMs != null) {
                relay
            } else {
                try {
                    val latency = measureLatency(relay.peerId)
                    // Update latency in our tracking
                    relay.withLatency(latency).also {
                        // Only successful measurements are stored, so later FASTEST selections
                        // skip the ping for this relay.
                        knownRelays[relay.peerId] = it
                    }
                } catch (e: Exception) {
                    // A failed ping yields Long.MAX_VALUE for this selection only; unlike
                    // refreshLatencies, the failure is not written back, so the relay is pinged
                    // again on the next call.
                    relay.withLatency(Long.MAX_VALUE)
                }
            }
        }

        // Return the one with lowest non-null latency
        return relaysWithLatency.minByOrNull { it.latencyMs ?: Long.MAX_VALUE }
    }

    /**
     * Select a random relay.
     */
    private fun selectRandomRelay(candidates: List<RelayInfo>): RelayInfo? {
        if (candidates.isEmpty()) return null
        return candidates[Random.nextInt(candidates.size)]
    }

    /**
     * Select relays in round-robin fashion.
     */
    private fun selectRoundRobinRelay(candidates: List<RelayInfo>): RelayInfo? {
        if (candidates.isEmpty()) return null

        // The modulo keeps the index in range even when the candidate list shrinks or grows
        // between calls; with 3 candidates, successive calls return indexes 0, 1, 2, 0.
        val index = roundRobinIndex % candidates.size
        // The counter is shared across all callers and candidate lists, so the order a caller
        // observes depends on every earlier selection.
        roundRobinIndex++

        return candidates[index]
    }

    /**
     * Measure latency to a relay.
     *
     * @param relayPeerId Relay to measure
     * @return Latency in milliseconds
     */
    fun measureLatency(relayPeerId: String): Long {
        return relayService.pingRelay(relayPeerId)
    }

    /**
     * Refresh latency for all known relays.
     *
     * @param maxConcurrent Maximum number of relays per batch
     */
    fun refreshLatencies(maxConcurrent: Int = 5) {
        val relays = getAllRelays()

        // Measure latencies in batches
        relays.chunked(maxConcurrent).forEach { chunk ->
            chunk.forEach { relay ->
                try {
                    val latency = measureLatency(relay.peerId)
                    // Update or add relay with latency
                    knownRelays[relay.peerId] = relay.withLatency(latency).touch(clock.currentTimeMillis())
                } catch (e: Exception) {
                    // Mark as unavailable
                    knownRelays[relay.peerId] = relay.withLatency(Long.MAX_VALUE)
                }
            }
        }
    }

    /**
     * Prune stale relay info.
     *
     * @param maxAgeMs Maximum age in milliseconds
     * @return Number of relays pruned
     */
    fun pruneStaleRelays(maxAgeMs: Long = 5 * 60 * 1000L): Int {
        // With the default 300000 ms and a clock at 1000000, entries last seen before 700000 are
        // pruned.
        val cutoff = clock.currentTimeMillis() - maxAgeMs
        // Filtering takes a snapshot map first, so removal does not mutate the collection being
        // iterated; a relay refreshed between snapshot and removal is still removed.
        val staleRelays = knownRelays.filter { it.value.lastSeen < cutoff }
        staleRelays.forEach { knownRelays.remove(it.key) }
        return staleRelays.size
    }

    /**
     * Discover relays.
     *
     * Relays are currently learned from announcements and manual additions,
     * so this returns the number of relays added during the call.
     */
    fun discoverRelays(): Int {
        val initialCount = knownRelays.size
        // Nothing is added between the two reads, so this returns 0 unless another thread adds
        // relays concurrently.
        return knownRelays.size - initialCount
    }

    /**
     * Add a known relay manually.
     */
    fun addRelay(relay: RelayInfo) {
        knownRelays[relay.peerId] = relay
    }

    /**
     * Remove a relay.
     */
    fun removeRelay(peerId: String): RelayInfo? {
        return knownRelays.remove(peerId)
    }

    /**
     * Get relay by peer ID.
     */
    fun getRelay(peerId: String): RelayInfo? {
        return knownRelays[peerId]
    }

    /**
     * Check if a peer is a known relay.
     */
    fun isKnownRelay(peerId: String): Boolean {
        return knownRelays.containsKey(peerId)
    }

    /**
     * Clear all known relays.
     */
    fun clear() {
        knownRelays.clear()
        // Resetting the counter makes round-robin restart from the first candidate after a clear.
        roundRobinIndex = 0
    }
}

/**
 * Check if a multiformat multiaddress represents a publicly reachable
 * direct address by inspecting its textual protocol components.
 */
fun isPublicDirectMultiaddress(addr: String): Boolean {
    // Reject relay addresses
    if (addr.contains("/p2p-circuit/")) return false

    // Check IPv4 addresses
    val ipv4Match = Regex("""/ip4/(\d+\.\d+\.\d+\.\d+)/""").find(addr)
    // Only the first ip4 component is checked, and it must be followed by a slash, so an address
    // ending in the IP with no further component falls through and is rejected.
    if (ipv4Match != null) {
        return isPublicIpv4Address(ipv4Match.groupValues[1])
    }

    // Check IPv6 addresses
    if (addr.contains("/ip6/")) {
        // Any other IPv6 address counts as public, including unique-local ranges; the loopback
        // check needs the compressed "::1" form exactly.
        return !addr.contains("/ip6/::1/") && !addr.contains("/ip6/fe80:")
    }

    // DNS and DNSADDR are considered public
    if (addr.contains("/dns4/") || addr.contains("/dns6/") || addr.contains("/dnsaddr/")) {
        return true
    }

    // Addresses with no recognised network component are treated as not public.
    return false
}

fun isPublicIpv4Address(ip: String): Boolean {
    val octets = ip.split(".").mapNotNull { it.toIntOrNull() }
    // Fewer or non-numeric parts fail here; octets above 255 are not range-checked.
    if (octets.size != 4) return false

    val a = octets[0]
    val b = octets[1]

    return when {
        a == 10 -> false        // 10.0.0.0/8
        a == 172 && b in 16..31 -> false  // 172.16.0.0/12
        a == 192 && b == 168 -> false     // 192.168.0.0/16
        a == 127 -> false       // 127.0.0.0/8 (loopback)
        a == 169 && b == 254 -> false     // 169.254.0.0/16 (link-local)
        a == 0 -> false         // 0.0.0.0/8 (unspecified)
        // Covers multicast from 224 and the reserved block from 240, including the broadcast
        // address.
        a >= 224 -> false       // 224.0.0.0+ (multicast + reserved)
        else -> true
    }
}
