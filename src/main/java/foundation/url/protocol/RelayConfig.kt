package foundation.url.protocol

/**
 * Configuration for relay behavior.
 *
 * @property enableRelay Enable/disable relay functionality
 * @property maxClients Maximum number of registered clients
 * @property keepaliveIntervalMs Suggested keepalive interval
 * @property registrationTimeoutMs Client registration TTL
 * @property selectionStrategy Resolver selection strategy
 * @property maxPayloadSize Maximum payload size in bytes
 * @property relayAnnounceIntervalMs Relay node announcement interval
 */
data class RelayConfig(
    val enableRelay: Boolean = true,
    val maxClients: Int = RelayProtocol.DEFAULT_MAX_CLIENTS,
    val keepaliveIntervalMs: Long = RelayProtocol.DEFAULT_KEEPALIVE_INTERVAL_MS, // 15 seconds
    val registrationTimeoutMs: Long = RelayProtocol.DEFAULT_REGISTRATION_TIMEOUT_MS, // 60 seconds
    val selectionStrategy: RelaySelectionStrategy = RelaySelectionStrategy.FASTEST,
    val maxPayloadSize: Int = 1_048_576, // 1MB
    val relayAnnounceIntervalMs: Long = 30_000 // Announce relay status every 30s
)
