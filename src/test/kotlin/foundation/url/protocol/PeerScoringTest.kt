/*
 * Tests peer scoring, the observation log and the pruner against a simulation clock set to 100
 * days, so every time value is a chosen offset from a fixed "now". The snapshot helper turns
 * durations into absolute timestamps: age becomes firstSeenMs, time since success becomes
 * lastSuccessMs, and any failure stamps lastFailMs at now. The scorer's weighted result feeds the
 * pruner, which keeps peers protected as most recent or most stable and drops the rest by its
 * rules. Check intervals are tested as a doubling sequence that stops at a maximum.
 */
package foundation.url.protocol

import foundation.url.protocol.simulation.SimulationClock
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PeerScoringTest {
    private val hour = 60 * 60 * 1000L
    private val day = 24 * hour
    /**
     * The clock starts at 100 days so that subtracting ages of up to 40 days still gives positive
     * timestamps.
     */
    private val clock = SimulationClock(initialTimeMs = 100 * day)
    /**
     * A getter, not a stored value, so snapshots built after advanceTime use the advanced time.
     */
    private val now get() = clock.currentTimeMillis()

    /**
     * By default every failure counts as one while this node was online, because failsWhileOnline
     * copies fails. A null sinceSuccessMs stores lastSuccessMs as 0 for "no success". lastFailMs
     * is now whenever fails is above zero.
     */
    private fun snapshot(
        id: String,
        ageMs: Long = 0,
        successes: Int = 0,
        fails: Int = 0,
        failsWhileOnline: Int = fails,
        sinceSuccessMs: Long? = null,
        consecutiveFailures: Int = 0,
    ) = PeerObservationSnapshot(
        peerId = id,
        firstSeenMs = now - ageMs,
        successCount = successes,
        failCount = fails,
        failWhileSelfOnlineCount = failsWhileOnline,
        lastSuccessMs = sinceSuccessMs?.let { now - it } ?: 0L,
        lastFailMs = if (fails > 0) now else 0L,
        consecutiveFailures = consecutiveFailures,
    )

    @Test
    fun scoreWeighsLongevityReliabilityRecencyAndConsistency() {
        val scorer = PeerScorer(clock)
        // Too few observations: a fixed neutral score.
        assertEquals(0.6, scorer.score(snapshot("a", successes = 1, fails = 1, sinceSuccessMs = 0)))
        assertEquals(0.3, scorer.score(snapshot("b", fails = 2)))

        // 3.5 days old (0.5), 3 of 4 online outcomes succeeded (0.75), success 6 h ago (0.75),
        // one failure in a row (0.5).
        val scored = snapshot("c", ageMs = 84 * hour, successes = 3, fails = 1, sinceSuccessMs = 6 * hour, consecutiveFailures = 1)
        // The weights 0.2, 0.35, 0.3 and 0.15 add up to 1.0. Here they give 0.1 + 0.2625 + 0.225 +
        // 0.075 = 0.6625, and the 1e-9 tolerance absorbs floating-point rounding.
        assertEquals(0.2 * 0.5 + 0.35 * 0.75 + 0.3 * 0.75 + 0.15 * 0.5, scorer.score(scored), 1e-9)

        // Failures while this node was offline do not lower reliability.
        val offlineFailures = scored.copy(failCount = 5, failWhileSelfOnlineCount = 0)
        // With no failures while online, reliability is 3 of 3, which is 1.0. The total rises to
        // 0.1 + 0.35 + 0.225 + 0.075 = 0.75.
        assertEquals(0.2 * 0.5 + 0.35 * 1.0 + 0.3 * 0.75 + 0.15 * 0.5, scorer.score(offlineFailures), 1e-9)
    }

    @Test
    fun observationLogCountsOnlyFailuresWhileSelfWasOnline() {
        val log = PeerObservationLog(clock)
        // No contact yet: the node counts as online.
        log.recordFailure("p")
        // This success resets the consecutive-failure streak and starts the offline timer from the
        // current time.
        log.recordSuccess("p")
        // One millisecond short of the threshold, the node still counts as online, so this failure
        // is counted as an online one.
        clock.advanceTime(SelfOnlineTracker.SELF_OFFLINE_THRESHOLD_MS - 1)
        log.recordFailure("p")
        // Now exactly the threshold has passed since the last success, and the node counts as
        // offline.
        clock.advanceTime(1)
        assertFalse(log.selfOnlineTracker.isSelfOnline())
        // This third failure raises failCount and the streak, but not failWhileSelfOnlineCount.
        log.recordFailure("p")

        val s = log.getSnapshot("p")!!
        assertEquals(1, s.successCount)
        assertEquals(3, s.failCount)
        assertEquals(2, s.failWhileSelfOnlineCount)
        // Two, not three, because the success between the first and second failures reset the
        // streak.
        assertEquals(2, s.consecutiveFailures)
        assertEquals(now, s.lastFailMs)

        // The JSON round trip must reproduce every field, because the snapshots are compared for
        // equality.
        val reloaded = PeerObservationLog.fromJson(log.toJson(), clock)
        assertEquals(s, reloaded.getSnapshot("p"))
    }

    @Test
    fun prunerAppliesItsRulesToUnprotectedPeers() {
        val pruner = PeerPruner(PeerScorer(clock), clock)
        // Ten peers with recent successes fill the "most recent" protection.
        val recent = (1..10).associate { "recent$it" to snapshot("recent$it", ageMs = hour, successes = 1, sinceSuccessMs = it.toLong()) }
        val candidates = mapOf(
            "ephemeral" to snapshot("ephemeral", ageMs = hour, fails = 3, consecutiveFailures = 3),
            "neverAnswered" to snapshot("neverAnswered", ageMs = 3 * day, fails = 3, consecutiveFailures = 1),
            "graceOver" to snapshot("graceOver", ageMs = 8 * day, successes = 2, fails = 1, sinceSuccessMs = 2 * day + 1, consecutiveFailures = 1),
            "withinGrace" to snapshot("withinGrace", ageMs = 8 * day, successes = 2, fails = 1, sinceSuccessMs = 2 * day - 1, consecutiveFailures = 1),
            "newAndQuiet" to snapshot("newAndQuiet", ageMs = hour, fails = 2, consecutiveFailures = 2),
        )
        val all = recent + candidates
        // The pruned peers are the hour-old peer with three failures in a row, the three-day-old
        // peer that never succeeded, and the peer whose last success is one millisecond past two
        // days. The peer one millisecond short of two days is kept, and so is the hour-old peer
        // with two failures.
        assertEquals(setOf("ephemeral", "neverAnswered", "graceOver"), pruner.determinePeersToPrune(all, all.keys))

        // Alone, the grace-expired peer is among the most recent successes and is protected.
        assertTrue(pruner.determinePeersToPrune(mapOf("graceOver" to candidates.getValue("graceOver")), setOf("graceOver")).isEmpty())
    }

    @Test
    fun stablePeersAreProtectedAndCheckIntervalsBackOff() {
        val pruner = PeerPruner(PeerScorer(clock), clock)
        // Stable: over a day old and reliable, yet its last success is long past its grace period.
        val stable = snapshot("stable", ageMs = 40 * day, successes = 9, fails = 1, sinceSuccessMs = 20 * day, consecutiveFailures = 1)
        val recent = (1..10).associate { "r$it" to snapshot("r$it", ageMs = hour, successes = 1, sinceSuccessMs = it.toLong()) }
        val all = recent + ("stable" to stable)
        // With a limit of 10, only "stable" is returned, because the ten recent peers are one hour
        // old, which is under the one-day minimum.
        assertEquals(setOf("stable"), pruner.findMostStablePeers(all, PeerScorer(clock).scoreAll(all), 10))
        // Nothing is pruned: the recent peers are protected by their fresh successes, and "stable"
        // is protected despite its 20-day-old success.
        assertTrue(pruner.determinePeersToPrune(all, all.keys).isEmpty())

        // The interval doubles for each count: 0 gives the base, 1 gives 2×, and 5 gives 32×.
        assertEquals(PeerPruner.BASE_CHECK_INTERVAL_MS, pruner.nextCheckInterval(0))
        assertEquals(2 * PeerPruner.BASE_CHECK_INTERVAL_MS, pruner.nextCheckInterval(1))
        assertEquals(32 * PeerPruner.BASE_CHECK_INTERVAL_MS, pruner.nextCheckInterval(5))
        // From a count of 7 upward the result is the maximum, so even 40 doublings stay capped.
        assertEquals(PeerPruner.MAX_CHECK_INTERVAL_MS, pruner.nextCheckInterval(7))
        assertEquals(PeerPruner.MAX_CHECK_INTERVAL_MS, pruner.nextCheckInterval(40))
    }
}
