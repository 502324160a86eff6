@file:JvmName("RelayDiscoveryKt")

package foundation.url.protocol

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
