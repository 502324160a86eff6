package foundation.url.protocol

import io.libp2p.core.multiformats.Multiaddr
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Discovers and tracks the public IP address of this peer.
 *
 * - Uses Identify protocol `observed_addr` to learn public address
 * - Peers report what address they see us connecting from
 * - Most-observed address is likely our public address
 */
object PublicAddressDiscovery {
    /**
     * Tracks observed addresses from all peers.
     * Map: multiaddr string -> count of peers that observed this address
     */
    private val observedAddresses = ConcurrentHashMap<String, Int>()

    /**
     * Lock for thread-safe operations on observedAddresses.
     */
    private val lock = ReentrantLock()

    /**
     * Explicitly configured public IP.
     * Takes precedence over auto-discovered addresses.
     */
    @Volatile
    var explicitPublicIp: String? = null
        set(ip) {
            field = ip
            // Both branches log only when urlProtocolDebugLogging is true; the field is assigned
            // either way.
            if (ip != null && urlProtocolDebugLogging) {
                println("[PUBLIC-IP] Set explicit public IP: $ip")
            } else if (urlProtocolDebugLogging) {
                println("[PUBLIC-IP] Cleared explicit public IP")
            }
        }

    /**
     * A best-effort local, non-loopback IPv4 address (possibly private LAN).
     *
     * This is used as a *third-tier* fallback only when:
     * - no explicit public IP is configured, and
     * - no observed address is available.
     *
     * Default implementation probes the OS (no external traffic) to find a routable interface.
     * Can be overridden by setting this to a lambda.
     */
    @Volatile
    var routableLocalIpv4Provider: () -> String? = ::enumerateRoutableLocalIpv4

    /**
     * Record an observed address from Identify protocol.
     *
     * This is called when a peer reports what address they observed us connecting from.
     */
    fun recordObservedAddress(address: Multiaddr) {
        val addrStr = address.toString()

        // Skip local, wildcard and relayed addresses
        if (addrStr.contains("/127.0.0.1/") ||
            addrStr.contains("/0.0.0.0/") ||
            addrStr.contains("/p2p-circuit/") ||
            addrStr.contains("/::/") ||
            addrStr.contains("/::1/")
        ) {
            return
        }

        // Only track IPv4 or IPv6 addresses
        if (!addrStr.contains("/ip4/") && !addrStr.contains("/ip6/")) {
            return
        }

        // compute alone is atomic per key; the lock also keeps the logged count and readers such
        // as getMostObservedAddress consistent with one another.
        lock.withLock {
            observedAddresses.compute(addrStr) { _, count -> (count ?: 0) + 1 }
            if (urlProtocolDebugLogging) {
                println("[IDENTIFY] Recorded observed address: $addrStr (count: ${observedAddresses[addrStr]})")
            }
        }
    }

    /**
     * Record an observed address from string.
     */
    fun recordObservedAddress(address: String) {
        // Strings that Multiaddr cannot parse are silently dropped and never counted.
        try {
            recordObservedAddress(Multiaddr(address))
        } catch (e: Exception) {
            // Ignore invalid addresses
        }
    }

    /**
     * Get the most commonly observed address (most likely our public address).
     *
     * Uses the address reported by most peers.
     */
    fun getMostObservedAddress(): Multiaddr? {
        lock.withLock {
            // On a tie in counts, maxByOrNull returns the first maximal entry in map iteration
            // order, which ConcurrentHashMap does not tie to insertion order.
            val mostObserved = observedAddresses.entries.maxByOrNull { it.value }
            return mostObserved?.key?.let {
                try {
                    // A stored key that no longer parses yields null rather than falling back to
                    // the next most observed entry.
                    Multiaddr(it)
                } catch (e: Exception) {
                    null
                }
            }
        }
    }

    /**
     * Get the most observed public IP address (IPv4 or IPv6).
     */
    fun getMostObservedIp(): String? {
        // First check explicit configuration
        explicitPublicIp?.let { return it }

        // Check observed addresses
        val observed = getMostObservedAddress()?.toString() ?: return null

        // Extract IP from multiaddr
        val ip4Match = Regex("/ip4/([^/]+)/").find(observed)
        if (ip4Match != null) {
            return ip4Match.groupValues[1]
        }

        val ip6Match = Regex("/ip6/([^/]+)/").find(observed)
        if (ip6Match != null) {
            return ip6Match.groupValues[1]
        }

        return null
    }

    /**
     * Get all observed addresses with their observation counts.
     */
    fun getAllObservedAddresses(): Map<String, Int> {
        lock.withLock {
            // Returns a snapshot copy, so later recordings do not change the returned map.
            return observedAddresses.toMap()
        }
    }

    /**
     * Clear all observed addresses.
     */
    fun clear() {
        lock.withLock {
            observedAddresses.clear()
        }
    }

    private fun enumerateRoutableLocalIpv4(): String? =
        try {
            // Only interfaces that are up and not loopback are scanned, and the first IPv4 address
            // passing isRoutableIpv4 wins; any exception while enumerating yields null.
            NetworkInterface.getNetworkInterfaces().asSequence()
                .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
                .flatMap { iface -> iface.inetAddresses.asSequence() }
                .filterIsInstance<Inet4Address>()
                .mapNotNull { it.hostAddress?.substringBefore('%') }
                .firstOrNull { ipStr -> isRoutableIpv4(ipStr) }
        } catch (e: Exception) {
            null
        }

    /**
     * True only for a dotted-quad IPv4 outside loopback, link-local, private, shared and 0.x
     * ranges.
     */
    private fun isRoutableIpv4(ip: String): Boolean {
        val parts = ip.split(".")
        if (parts.size != 4) return false
        // The return inside map exits isRoutableIpv4 itself, so any non-numeric part such as
        // "1.a.2.3" gives false.
        val octets = parts.map { it.toIntOrNull() ?: return false }
        if (octets.any { it !in 0..255 }) return false
        // Loopback
        if (octets[0] == 127) return false
        // Link-local 169.254.0.0/16
        if (octets[0] == 169 && octets[1] == 254) return false
        // Private ranges (return false): 10.0.0.0/8, 172.16.0.0/12, 192.168.0.0/16, 100.64.0.0/10
        if (octets[0] == 10) return false
        if (octets[0] == 172 && octets[1] in 16..31) return false
        if (octets[0] == 192 && octets[1] == 168) return false
        if (octets[0] == 100 && octets[1] in 64..127) return false
        // Treat 0.0.0.0 as not routable
        if (octets[0] == 0) return false
        return true
    }

    /**
     * Get effective public addresses for use in multiaddrs.
     *
     * Returns our effective public IP from:
     * 1. Explicitly configured IP
     * 2. Most observed IP from peers
     * 3. Best-effort local interface IPv4
     *
     * If none are available, wildcard addresses are dropped.
     */
    fun getEffectiveAddresses(
        listenAddresses: List<Multiaddr>,
        peerId: String
    ): List<String> {
        // Precedence is explicit IP, then most-observed peer report, then a local interface probe.
        // getMostObservedIp already returns explicitPublicIp first, so the first term only skips
        // that call.
        val publicIp =
            explicitPublicIp
                ?: getMostObservedIp()
                ?: routableLocalIpv4Provider()

        return listenAddresses.mapNotNull { addr ->
            val addrStr = addr.toString()

            // Skip loopback addresses
            if (addrStr.contains("/127.0.0.1/") || addrStr.contains("/::1/")) {
                // Loopback listen addresses are never advertised, whether or not a public IP is
                // known.
                return@mapNotNull null
            }

            // Replace wildcard address with actual public IP
            val resolvedAddr =
                if (publicIp != null) {
                    // Either wildcard is rewritten with the public IP under the component of that
                    // IP's own family, so an observed IPv6 address goes under /ip6/.
                    val publicComponent = if (publicIp.contains(':')) "/ip6/$publicIp/" else "/ip4/$publicIp/"
                    when {
                        addrStr.contains("/ip4/0.0.0.0/") ->
                            addrStr.replace("/ip4/0.0.0.0/", publicComponent)
                        addrStr.contains("/ip6/::/") ->
                            addrStr.replace("/ip6/::/", publicComponent)
                        else -> addrStr
                    }
                } else {
                    // Skip wildcard addresses if we don't have a public IP
                    if (addrStr.contains("/ip4/0.0.0.0/") || addrStr.contains("/ip6/::/")) {
                        // With no public IP, wildcard addresses are dropped rather than advertised
                        // unresolved.
                        return@mapNotNull null
                    }
                    addrStr
                }

            // Ensure /p2p/ component
            if (!resolvedAddr.contains("/p2p/")) {
                "$resolvedAddr/p2p/$peerId"
            } else {
                // Addresses already carrying a /p2p/ component are kept as they are, even if that
                // id differs from peerId.
                resolvedAddr
            }
        }
    }
}
