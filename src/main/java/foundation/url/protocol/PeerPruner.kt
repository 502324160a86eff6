package foundation.url.protocol

import community.kotlin.clocks.simple.Clock
import community.kotlin.clocks.simple.SystemClock

/**
 * Determines which peers should be pruned from a slot.
 *
 * Pruning strategy:
 * 1. Protect most-recent peers
 * 2. Protect most-stable peers (proven reliability over time)
 * 3. Prune ephemeral peers with consecutive failures
 * 4. Prune low-scoring peers that have been unresponsive
 * 5. Prune peers whose grace period has expired (no deliveries while peer was active)
 *
 * Grace period: 7 days or 25% of peer age, whichever is shorter.
 * Only failures while the local node was online count towards reliability (failWhileSelfOnlineCount).
 */
class PeerPruner(
    private val scorer: PeerScorer,
    private val clock: Clock = SystemClock(),
) {
    companion object {
        /** Number of most-recent peers protected from pruning */
        const val PROTECTED_RECENT_COUNT = 10

        /** Number of most-stable peers protected from pruning */
        const val PROTECTED_STABLE_COUNT = 10

        /** Grace period: 25% of peer age, capped at 7 days */
        const val GRACE_RATIO = 0.25
        const val MAX_GRACE_PERIOD_MS = 7 * 24 * 60 * 60 * 1000L

        /** Ephemeral threshold: peers younger than this with failures are pruned */
        const val EPHEMERAL_AGE_THRESHOLD_MS = 2 * 60 * 60 * 1000L // 2 hours
        const val EPHEMERAL_FAILURE_THRESHOLD = 3

        /** Low-score + unresponsive threshold */
        const val LOW_SCORE_THRESHOLD = 0.3
        const val UNRESPONSIVE_THRESHOLD_MS = 24 * 60 * 60 * 1000L // 24 hours

        /** Stable peer criteria */
        const val STABLE_MIN_AGE_MS = 24 * 60 * 60 * 1000L // 1 day
        const val STABLE_MIN_RELIABILITY = 0.7

        /** Exponential backoff base for check intervals */
        const val BASE_CHECK_INTERVAL_MS = 5 * 60 * 1000L // 5 minutes
        const val MAX_CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L // 6 hours
    }

    /**
     * Determine which peers should be removed from the slot.
     *
     * @param snapshots all peer observations in the slot
     * @param currentPeerIds the full set of peer IDs currently in the slot
     * @return set of peer IDs that should be pruned
     */
    fun determinePeersToPrune(snapshots: Map<String, PeerObservationSnapshot>, currentPeerIds: Set<String>): Set<String> {
        // One timestamp is shared by every rule, so all peers are judged at the same instant.
        val now = clock.currentTimeMillis()
        val scores = scorer.scoreAll(snapshots)

        // Identify protected peers
        val protectedPeerIds = mutableSetOf<String>()

        // Protect most-recent peers
        protectedPeerIds.addAll(findMostRecentPeers(snapshots, PROTECTED_RECENT_COUNT))

        // Protect most-stable peers
        protectedPeerIds.addAll(findMostStablePeers(snapshots, scores, PROTECTED_STABLE_COUNT))

        // Determine which non-protected peers to prune
        val toPrune = mutableSetOf<String>()

        for (peerId in currentPeerIds) {
            // Protection is checked first, so a recent or stable peer is kept even when a pruning
            // rule below would match it.
            if (peerId in protectedPeerIds) continue

            // A peer in the slot but with no snapshot or score is never pruned here, and neither
            // is a snapshot whose peer has left the slot.
            val obs = snapshots[peerId] ?: continue
            val score = scores[peerId] ?: continue

            // Rule 1: Ephemeral peer with consecutive failures
            if (isEphemeralAndFailed(obs, now)) {
                // Each rule ends with continue, so a peer is added at most once and the first
                // matching rule wins.
                toPrune.add(peerId)
                continue
            }

            // Rule 2: Low score + unresponsive for 24h+
            if (score < LOW_SCORE_THRESHOLD && isUnresponsive(obs, now)) {
                toPrune.add(peerId)
                continue
            }

            // Rule 3: Grace period expired (successes existed then stopped)
            if (isGracePeriodExpired(obs, now)) {
                toPrune.add(peerId)
                continue
            }
        }

        return toPrune
    }

    /**
     * Compute the next check interval with exponential backoff.
     */
    fun nextCheckInterval(consecutiveFailures: Int): Long {
        // Zero or negative failure counts both fall back to the base interval, so a counter that
        // has just been reset never yields a shorter wait.
        if (consecutiveFailures <= 0) return BASE_CHECK_INTERVAL_MS
        // The shift is capped at 20 so that 1L shl n cannot overflow; the 6-hour cap already
        // applies from 7 failures up (5 min * 128 = 640 min).
        val interval = BASE_CHECK_INTERVAL_MS * (1L shl consecutiveFailures.coerceAtMost(20))
        return interval.coerceAtMost(MAX_CHECK_INTERVAL_MS)
    }

    /**
     * Find the peers with the most recent successful delivery.
     */
    fun findMostRecentPeers(snapshots: Map<String, PeerObservationSnapshot>, count: Int): Set<String> = snapshots.entries
        .filter { it.value.lastSuccessMs > 0 }
        .sortedByDescending { it.value.lastSuccessMs }
        .take(count)
        .map { it.key }
        .toSet()

    /**
     * Find the peers that are most stable (high reliability + old enough).
     */
    fun findMostStablePeers(
        snapshots: Map<String, PeerObservationSnapshot>,
        scores: Map<String, Double>,
        count: Int,
    ): Set<String> {
        val now = clock.currentTimeMillis()
        return snapshots.entries
            .filter { (_, obs) ->
                val age = now - obs.firstSeenMs
                // This uses the same formula as PeerScorer.computeReliability, counting only
                // failures while the local node was online, so stability and score agree on
                // reliability.
                val totalOutcomes = obs.successCount + obs.failWhileSelfOnlineCount
                val reliability = if (totalOutcomes > 0) {
                    obs.successCount.toDouble() / totalOutcomes
                } else {
                    // With no outcomes, 0.5 is below STABLE_MIN_RELIABILITY, so a peer without
                    // data is never treated as stable.
                    0.5
                }
                age >= STABLE_MIN_AGE_MS && reliability >= STABLE_MIN_RELIABILITY
            }
            .sortedByDescending { scores[it.key] ?: 0.0 }
            .take(count)
            .map { it.key }
            .toSet()
    }

    // --- Private helpers ---

    private fun isEphemeralAndFailed(obs: PeerObservationSnapshot, now: Long): Boolean {
        val age = now - obs.firstSeenMs
        return age < EPHEMERAL_AGE_THRESHOLD_MS && obs.consecutiveFailures >= EPHEMERAL_FAILURE_THRESHOLD
    }

    private fun isUnresponsive(obs: PeerObservationSnapshot, now: Long): Boolean {
        // A peer with no success on record counts as unresponsive however new it is, so any peer
        // that has never succeeded and scores under LOW_SCORE_THRESHOLD is pruned.
        if (obs.lastSuccessMs == 0L) return true // never had a success = always "unresponsive"
        return (now - obs.lastSuccessMs) > UNRESPONSIVE_THRESHOLD_MS
    }

    private fun isGracePeriodExpired(obs: PeerObservationSnapshot, now: Long): Boolean {
        // Only apply grace period to peers that previously succeeded
        if (obs.lastSuccessMs == 0L) return false

        // Don't prune if there are zero failures
        if (obs.consecutiveFailures == 0) return false

        val age = now - obs.firstSeenMs
        // Example: a peer first seen 8 days ago gets a 2-day grace period; one first seen 40 days
        // ago gets the 7-day cap instead of 10 days.
        val gracePeriod = (age * GRACE_RATIO).toLong().coerceAtMost(MAX_GRACE_PERIOD_MS)
        val timeSinceSuccess = now - obs.lastSuccessMs

        // A peer whose last success is older than its grace period is pruned after just one
        // consecutive failure.
        return timeSinceSuccess > gracePeriod
    }
}
