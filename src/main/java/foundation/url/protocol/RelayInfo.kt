/*
 * Immutable snapshot of a relay's addresses, client load, last-seen time and optional latency,
 * where each update method returns a changed copy.
 */
package foundation.url.protocol

/**
 * Metadata about a discovered relay.
 */
data class RelayInfo(
    val peerId: String,
    val multiaddresses: List<String>,
    val maxClients: Int,
    val currentClients: Int,
    val lastSeen: Long,
    val latencyMs: Long? = null,
    val metadata: Map<String, String> = emptyMap()
) {
    /**
     * This is false once currentClients reaches maxClients (10 of 10, for example), and always
     * false when maxClients is zero.
     */
    fun hasCapacity(): Boolean = currentClients < maxClients
    
    fun withLatency(latencyMs: Long): RelayInfo {
        return copy(latencyMs = latencyMs)
    }
    
    fun touch(currentTimeMs: Long = System.currentTimeMillis()): RelayInfo {
        return copy(lastSeen = currentTimeMs)
    }
}
