package foundation.url.protocol

/**
 * Diagnostic counters for [LanPeerDiscovery].
 *
 * @property acceptedBeacons beacons accepted.
 * @property dialAttempts dial attempts started.
 * @property pendingDials dials currently in flight.
 * @property malformedBeacons beacons rejected as malformed.
 * @property warningCount number of warnings emitted.
 * @property attemptedAddresses multiaddr entries attempted.
 * @property peerBackoffEntries entries in the peer backoff table.
 */
data class LanDiscoveryDiagnostics(
    val acceptedBeacons: Long,
    val dialAttempts: Long,
    val pendingDials: Int,
    val malformedBeacons: Long,
    val warningCount: Long,
    val attemptedAddresses: Long,
    val peerBackoffEntries: Int = 0,
)
