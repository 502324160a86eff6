package foundation.url.protocol

/** Snapshot of a peer's observation data */
data class PeerObservationSnapshot(
    val peerId: String,
    val firstSeenMs: Long,
    val successCount: Int,
    val failCount: Int,
    val failWhileSelfOnlineCount: Int,
    val lastSuccessMs: Long,
    val lastFailMs: Long,
    val consecutiveFailures: Int,
)
