package foundation.url.protocol.simulation

/**
 * Aggregated network statistics.
 */
data class NetworkStats(
    val totalPeers: Int,
    val onlinePeers: Int,
    val totalConnections: Int,
    val openConnections: Int,
    val totalMessagesSent: Long,
    val totalMessagesReceived: Long,
    val totalBytesTransferred: Long,
    val partitionCount: Int
)
