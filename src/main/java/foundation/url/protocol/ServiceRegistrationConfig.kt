package foundation.url.protocol

/**
 * Configuration for service registration.
 *
 * @property stunServers STUN server addresses for NAT traversal
 * @property turnServers TURN server configurations for relay
 * @property metadata Additional metadata to include in the DHT record
 * @property announcementTtl Announcement time-to-live
 * @property reannounceIntervalMs Renewal interval in milliseconds
 * @property maxConcurrentRequests Maximum concurrent handler executions per service (default 100)
 */
data class ServiceRegistrationConfig(
    val stunServers: List<String> = PublicStunServers.GOOGLE_STUN_SERVERS,
    val turnServers: List<TurnServerInfo> = emptyList(),
    val metadata: Map<String, String> = emptyMap(),
    val announcementTtl: Int = GossipProtocol.DEFAULT_TTL,
    val reannounceIntervalMs: Long = 5 * 60 * 1000L, // 5 minutes
    val maxConcurrentRequests: Int = 100 // Default concurrency limit
)
