@file:JvmName("LanPeerDiscoveryKt")

package foundation.url.protocol

import java.net.InetAddress
import kotlinx.algebraiceffects.UnhandledNotificationEffect
import kotlinx.algebraiceffects.toss

/**
 * Emits a [LanDiscoveryWarningEffect] built from [message] and [cause].
 *
 * @param message the warning message.
 * @param cause the optional underlying throwable.
 */
fun tossLanDiscoveryWarning(
    message: String,
    cause: Throwable? = null,
) {
    emitLanDiscoveryWarning(LanDiscoveryWarningEffect(message, cause))
}

/**
 * Emits a [LanDiscoveryWarningEffect] to the optional [sink] and then tosses it to any installed
 * [kotlinx.algebraiceffects.EffectHandler]. If none handles it, the resulting
 * [kotlinx.algebraiceffects.UnhandledNotificationEffect] is caught and discarded: non-throwing notification.
 */
internal fun emitLanDiscoveryWarning(
    effect: LanDiscoveryWarningEffect,
    sink: (LanDiscoveryWarningEffect) -> Unit = {},
) {
    // The sink sees the warning even when no handler is installed, since it runs before the toss.
    sink(effect)
    try {
        toss(effect)
    } catch (unhandled: UnhandledNotificationEffect) {
        // Only the unhandled wrapper for this very effect is swallowed; any other unhandled effect
        // is rethrown.
        if (unhandled.effect !== effect) throw unhandled
    }
}

/**
 * Parses the `<address>/<prefixLength>` shape used by [LanPeerDiscovery.cidr]. Throws [IllegalArgumentException] for
 * malformed input.
 */
internal fun validateCidr(cidr: String) {
    val parts = cidr.split("/")
    if (parts.size != 2) {
        throw IllegalArgumentException("Invalid LAN discovery CIDR '$cidr': expected '<address>/<prefixLength>'")
    }
    // The address part may be a hostname, in which case getByName resolves it.
    val addr = InetAddress.getByName(parts[0])
    val prefix = parts[1].toIntOrNull() ?: throw IllegalArgumentException(
        "Invalid LAN discovery CIDR '$cidr': prefix '${parts[1]}' is not an integer",
    )
    // Prefix range follows address family: 0..32 for IPv4, 0..128 for IPv6.
    val maxPrefix = addr.address.size * 8
    require(prefix in 0..maxPrefix) {
        "Invalid LAN discovery CIDR '$cidr': prefix length $prefix is outside valid range 0..$maxPrefix"
    }
}

/**
 * Returns whether [address] is inside [cidr]. Both IPv4 and IPv6 are supported.
 *
 * The matcher is bit-based: it compares the leading `prefix` bits of [address] against the leading `prefix` bits of the
 * network address implied by [cidr].
 */
internal fun cidrContains(cidr: String, address: InetAddress): Boolean {
    validateCidr(cidr)
    val parts = cidr.split("/")
    val network = InetAddress.getByName(parts[0])
    val prefix = parts[1].toInt()
    val networkBytes = network.address
    val addressBytes = address.address
    // An IPv4 address never matches an IPv6 range or the reverse.
    if (networkBytes.size != addressBytes.size) return false

    var remaining = prefix
    for (i in networkBytes.indices) {
        // Prefix 0 matches every address of the same family.
        if (remaining <= 0) return true
        val compareBits = remaining.coerceAtMost(8)
        // For 3 remaining bits the mask is 0xE0, comparing only the top three bits of this byte.
        val mask = (0xFF shl (8 - compareBits)) and 0xFF
        if ((networkBytes[i].toInt() and mask) != (addressBytes[i].toInt() and mask)) return false
        remaining -= compareBits
    }
    return true
}

/**
 * Derives an address from the [multiaddr] that was parsed from a beacon and the [sourceHost] the beacon came from.
 * The IP host embedded in [multiaddr] is replaced with [sourceHost].
 *
 * Returns `null` when the multiaddr does not contain a TCP segment or has no recognizable IP host.
 */
internal fun deriveSourceAddress(multiaddr: String, sourceHost: String): String? {
    // Only TCP multiaddrs are derived; others yield null without replacement.
    if (!multiaddr.contains("/tcp/")) return null
    return replaceIpHost(multiaddr, sourceHost)
}

/**
 * Returns [multiaddr] with any wildcard host (`/ip4/0.0.0.0/` or `/ip6/::/`) replaced by [concreteHost]. If the
 * multiaddr has a non-wildcard host, it is returned unchanged.
 */
internal fun substituteWildcardHost(multiaddr: String, concreteHost: String): String {
    // Addresses with a concrete host are returned untouched; only wildcards are rewritten.
    if (!multiaddr.contains("/ip4/0.0.0.0/") && !multiaddr.contains("/ip6/::/")) return multiaddr
    return replaceIpHost(multiaddr, concreteHost) ?: multiaddr
}

/**
 * Replaces the IP host segment in [multiaddr] with [host]. Returns null when the multiaddr has no recognizable IP host.
 */
private fun replaceIpHost(multiaddr: String, host: String): String? {
    // The host string is IPv4 by default; if it contains a ':', treat it as IPv6.
    val protocolSegment = if (host.contains(":")) "ip6" else "ip4"
    val ip4Regex = Regex("/ip4/[^/]+/")
    val ip6Regex = Regex("/ip6/[^/]+/")
    return when {
        // IPv4 segments are checked first; the protocol name follows the new host, so an ip4
        // segment can become ip6. Every matching segment is replaced.
        ip4Regex.containsMatchIn(multiaddr) -> ip4Regex.replace(multiaddr, "/$protocolSegment/$host/")
        ip6Regex.containsMatchIn(multiaddr) -> ip6Regex.replace(multiaddr, "/$protocolSegment/$host/")
        else -> null
    }
}
