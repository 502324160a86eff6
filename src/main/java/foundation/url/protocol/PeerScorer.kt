package foundation.url.protocol

import community.kotlin.clocks.simple.Clock
import community.kotlin.clocks.simple.SystemClock

/**
 * Scores a peer based on multiple factors:
 * - Longevity: how long the peer has been known (longer = better, ~7d scale)
 * - Reliability: failure rate EXCLUDING failures while local node was offline
 * - Recency: how recently the peer succeeded
 * - Consistency: fewer consecutive failures = better
 */
class PeerScorer(
    private val clock: Clock = SystemClock(),
) {
    companion object {
        /** Weight for longevity factor */
        const val WEIGHT_LONGEVITY = 0.20

        /** Weight for reliability factor */
        const val WEIGHT_RELIABILITY = 0.35

        /** Weight for recency factor */
        const val WEIGHT_RECENCY = 0.30

        /** Weight for consistency factor */
        const val WEIGHT_CONSISTENCY = 0.15

        /** Scale for longevity: 7 days in ms */
        const val LONGEVITY_SCALE_MS = 7L * 24 * 60 * 60 * 1000

        /** Scale for recency: 24 hours in ms */
        const val RECENCY_SCALE_MS = 24L * 60 * 60 * 1000

        /** Minimum observations before a score is considered meaningful */
        const val MIN_OBSERVATIONS = 3
    }

    /**
     * Compute a 0.0-1.0 score for a peer.
     * Higher = better.
     */
    fun score(snapshot: PeerObservationSnapshot): Double {
        val now = clock.currentTimeMillis()

        // If insufficient observations, return a neutral score based on available data
        val totalObservations = snapshot.successCount + snapshot.failCount
        // This total counts all failures, including those while the local node was offline, even
        // though reliability ignores them.
        if (totalObservations < MIN_OBSERVATIONS) {
            // Below MIN_OBSERVATIONS the fixed 0.3 is not under the pruner's 0.3 threshold, so a
            // new peer cannot be pruned by the low-score rule alone.
            return if (snapshot.successCount > 0) 0.6 else 0.3
        }

        val longevity = computeLongevity(now, snapshot.firstSeenMs)
        val reliability = computeReliability(snapshot)
        val recency = computeRecency(now, snapshot.lastSuccessMs)
        val consistency = computeConsistency(snapshot.consecutiveFailures)

        // The weights add up to 1.0 and each factor is in 0..1, so the coerceIn only guards
        // against rounding.
        return (
            WEIGHT_LONGEVITY * longevity +
                WEIGHT_RELIABILITY * reliability +
                WEIGHT_RECENCY * recency +
                WEIGHT_CONSISTENCY * consistency
            ).coerceIn(0.0, 1.0)
    }

    /**
     * Score all peers at once. Returns a map of peerId -> score.
     */
    fun scoreAll(snapshots: Map<String, PeerObservationSnapshot>): Map<String, Double> = snapshots.mapValues { (_, snapshot) -> score(snapshot) }

    // --- Private computation functions ---

    private fun computeLongevity(now: Long, firstSeenMs: Long): Double {
        // Clamping at zero stops a firstSeenMs later than the clock from giving a negative
        // longevity.
        val ageMs = (now - firstSeenMs).coerceAtLeast(0)
        return (ageMs.toDouble() / LONGEVITY_SCALE_MS).coerceAtMost(1.0)
    }

    private fun computeReliability(snapshot: PeerObservationSnapshot): Double {
        // Only count failures while local node was online
        val effectiveSuccesses = snapshot.successCount
        val effectiveFails = snapshot.failWhileSelfOnlineCount
        val adjustedTotal = effectiveSuccesses + effectiveFails

        // The 0.5 default only comes into play when every failure happened while the local node
        // was offline.
        if (adjustedTotal == 0) return 0.5 // neutral when no data

        return effectiveSuccesses.toDouble() / adjustedTotal
    }

    private fun computeRecency(now: Long, lastSuccessMs: Long): Double {
        if (lastSuccessMs == 0L) return 0.0 // never succeeded = worst recency
        val sinceSuccess = (now - lastSuccessMs).coerceAtLeast(0)
        // Recency falls linearly to 0 over 24 hours; for example, a success 6 hours ago gives
        // 0.75.
        return (1.0 - (sinceSuccess.toDouble() / RECENCY_SCALE_MS)).coerceAtLeast(0.0)
    }

    /**
     * Example: 0 failures gives 1.0, 1 gives 0.5, and 3 gives 0.25, so this never reaches zero.
     */
    private fun computeConsistency(consecutiveFailures: Int): Double = 1.0 / (1.0 + consecutiveFailures)
}
