/*
 * Tracks a client's relay registration, which expires a fixed timeout after it is created or last
 * refreshed, measured against the wall clock.
 */
package foundation.url.protocol

/**
 * Client registration with a relay server.
 */
data class RelayRegistration(
    val peerId: String,
    val advertisedServices: List<String>,
    val registeredAt: Long = System.currentTimeMillis(),
    val lastKeepalive: Long = System.currentTimeMillis(),
    val expiresAt: Long = System.currentTimeMillis() + RelayProtocol.DEFAULT_REGISTRATION_TIMEOUT_MS,
    val metadata: Map<String, String> = emptyMap()
) {
    /**
     * The comparison is strict, so a registration still counts as live at exactly expiresAt.
     */
    fun isExpired(): Boolean = System.currentTimeMillis() > expiresAt
    
    /**
     * The clock is read twice, so expiresAt can exceed lastKeepalive by slightly more than the
     * timeout.
     */
    fun refresh(): RelayRegistration {
        return copy(
            lastKeepalive = System.currentTimeMillis(),
            expiresAt = System.currentTimeMillis() + RelayProtocol.DEFAULT_REGISTRATION_TIMEOUT_MS
        )
    }
}
