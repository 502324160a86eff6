package foundation.url.protocol

/** Immutable configuration for LAN discovery. */
data class LanDiscoveryConfig @JvmOverloads constructor(
    /** Enables LAN discovery. */
    val enabled: Boolean = true,
    /** DNS-SD service tag used by the local multicast DNS transport. */
    val serviceTag: String = "_urlresolver._udp.local.",
    /** Interval in seconds between local discovery passes. */
    val queryIntervalSeconds: Int = 120,
    /** UDP port for the local multicast transport. IANA mDNS uses 5353. */
    val udpPort: Int = 5353,
    /** IPv4 multicast group for the local mDNS transport. */
    val multicastGroup: String = "224.0.0.251",
    /** Interface allowlist. */
    val interfaceAllowlist: Set<String> = emptySet(),
    /** Interface denylist. */
    val interfaceDenylist: Set<String> = emptySet(),
    /** Source CIDR allowlist. */
    val addressCidrsAllowlist: Set<String> = emptySet(),
    /** Source CIDR denylist. */
    val addressCidrsDenylist: Set<String> = emptySet(),
    /** Length of the outbound dial rate-limit window. */
    val dialRateIntervalMs: Long = 60_000,
    /** Maximum outbound LAN dials during a rate-limit window. */
    val maxDialsPerInterval: Int = 16,
    /** Initial retry backoff after a failed local dial. */
    val initialFailureBackoffMs: Long = 1_000,
    /** Maximum backoff after repeated local dial failures. */
    val maxFailureBackoffMs: Long = 60_000,
    /** Maximum discovery dials in flight. */
    val maxConcurrentDiscoveryDials: Int = 4,
    /** Enables the local multicast DNS transport. */
    val mdnsEnabled: Boolean = true,
    /** Maximum number of addresses accepted from one beacon. */
    val maxAddressesPerBeacon: Int = 8,
    /** Maximum peer backoff entries retained. */
    val peerBackoffMaxEntries: Int = 1_024,
    /** How long expired peer backoff entries are retained. */
    val peerBackoffExpiredRetentionMs: Long = 60_000,
    /** Freshness window for a verified peer's cached address hints. */
    val verifiedPeerFreshnessMs: Long = 10 * 60 * 1_000,
) {
    /**
     * All checks run at construction, so an invalid combination throws IllegalArgumentException
     * from the constructor or copy(). No instance ever holds out-of-range values.
     */
    init {
        require(queryIntervalSeconds > 0) {
            "LAN discovery queryIntervalSeconds must be greater than 0, but was $queryIntervalSeconds"
        }
        // Port 0 is rejected, so only a concrete port from 1 to 65535 is accepted.
        require(udpPort in 1..65_535) {
            "LAN discovery udpPort must be in range 1..65535, but was $udpPort"
        }
        // The window length must be positive. Zero or negative would leave no valid window.
        require(dialRateIntervalMs > 0) {
            "LAN discovery dialRateIntervalMs must be greater than 0, but was $dialRateIntervalMs"
        }
        // Zero passes validation and is accepted, unlike the strictly positive limits nearby.
        require(maxDialsPerInterval >= 0) {
            "LAN discovery maxDialsPerInterval must be at least 0, but was $maxDialsPerInterval"
        }
        require(initialFailureBackoffMs > 0) {
            "LAN discovery initialFailureBackoffMs must be greater than 0, but was $initialFailureBackoffMs"
        }
        // A cap below the starting value would leave backoff with no valid range, so the cap must
        // be at least the initial delay. Equal values give a fixed delay.
        require(maxFailureBackoffMs >= initialFailureBackoffMs) {
            "LAN discovery maxFailureBackoffMs must be at least initialFailureBackoffMs ($initialFailureBackoffMs), but was $maxFailureBackoffMs"
        }
        // Zero is accepted here, the same as for maxDialsPerInterval.
        require(maxConcurrentDiscoveryDials >= 0) {
            "LAN discovery maxConcurrentDiscoveryDials must be at least 0, but was $maxConcurrentDiscoveryDials"
        }
        require(maxAddressesPerBeacon > 0) {
            "LAN discovery maxAddressesPerBeacon must be greater than 0, but was $maxAddressesPerBeacon"
        }
        require(peerBackoffMaxEntries > 0) {
            "LAN discovery peerBackoffMaxEntries must be greater than 0, but was $peerBackoffMaxEntries"
        }
        // Zero is allowed, and so is verifiedPeerFreshnessMs = 0. Negative durations are rejected.
        require(peerBackoffExpiredRetentionMs >= 0) {
            "LAN discovery peerBackoffExpiredRetentionMs must be at least 0, but was $peerBackoffExpiredRetentionMs"
        }
        // The default is 10 * 60 * 1_000 = 600,000 ms, which is ten minutes.
        require(verifiedPeerFreshnessMs >= 0) {
            "LAN discovery verifiedPeerFreshnessMs must be at least 0, but was $verifiedPeerFreshnessMs"
        }
        (addressCidrsAllowlist + addressCidrsDenylist).forEach(::validateCidr)
    }
}
