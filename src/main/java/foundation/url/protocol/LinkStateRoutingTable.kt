/*
 * Stores link-state advertisements, one per origin peer, and derives a next-hop table from them
 * with a shortest-path search. Every write runs under the write lock, and each accepted change
 * ends by rebuilding cachedNextHops, so readers under the read lock see a table that matches the
 * stored advertisements. Local links enter through setLocalLinks or refreshLocalAdvertisement,
 * which originate an advertisement with a bumped sequence number. Remote advertisements pass
 * timestamp, TTL and sequence checks in processAdvertisement before they are stored and overflow
 * is evicted. Read methods expire stale entries first.
 */
package foundation.url.protocol

import community.kotlin.clocks.simple.Clock
import community.kotlin.clocks.simple.SystemClock
import java.util.PriorityQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/** Thread-safe LSA store and deterministic next-hop calculator. */
internal class LinkStateRoutingTable(
    private val localPeerId: String,
    private val clock: Clock = SystemClock(),
    private val lsaTtlMs: Long = LinkStateAdvertisement.DEFAULT_LSA_TTL_MS,
    private val maxAdvertisements: Int = DEFAULT_MAX_ADVERTISEMENTS,
    private val maxAcceptedTtlMs: Long = DEFAULT_MAX_ACCEPTED_TTL_MS,
    private val futureTimestampToleranceMs: Long = DEFAULT_FUTURE_TIMESTAMP_TOLERANCE_MS,
    private val maxSequenceAdvance: Long = DEFAULT_MAX_SEQUENCE_ADVANCE,
) {
    private val lock = ReentrantReadWriteLock()
    // Start from wall time, never below zero.
    private val localSequenceNumber = AtomicLong(clock.currentTimeMillis().coerceAtLeast(0L))

    private val advertisements = ConcurrentHashMap<String, LinkStateAdvertisement>()
    /**
     * Kept sorted by peerId then cost, so two calls with the same links in a different order
     * produce identical advertisements.
     */
    private var localLinks: List<LinkStateAdvertisement.Link> = emptyList()
    /**
     * Maps each reachable destination to the neighbor to send through; it is replaced as a whole
     * map, never edited in place.
     */
    private var cachedNextHops: Map<String, String> = emptyMap()

    /** Updates the local links and returns the newly originated advertisement. */
    fun setLocalLinks(links: List<LinkStateAdvertisement.Link>): LinkStateAdvertisement = lock.write {
        localLinks =
            links.sortedWith(
                compareBy<LinkStateAdvertisement.Link> { it.peerId }
                    .thenBy { it.cost },
            )
        originateLocalAdvertisementLocked()
    }

    /** Re-originates the current local view with a higher sequence number. */
    fun refreshLocalAdvertisement(): LinkStateAdvertisement = lock.write {
        originateLocalAdvertisementLocked()
    }

    private fun originateLocalAdvertisementLocked(): LinkStateAdvertisement {
        // Wraps to 0 instead of going negative: from Long.MAX_VALUE, current + 1 is
        // Long.MIN_VALUE, so the next sequence becomes 0.
        val sequence = localSequenceNumber.updateAndGet { current ->
            (current + 1).takeIf { it != Long.MIN_VALUE } ?: 0L
        }
        val advertisement = LinkStateAdvertisement(
            originPeerId = localPeerId,
            sequenceNumber = sequence,
            links = localLinks,
            timestampMs = clock.currentTimeMillis(),
            ttlMs = lsaTtlMs,
        )
        // The local advertisement is stored directly and skips the checks in processAdvertisement.
        advertisements[localPeerId] = advertisement
        recomputeLocked()
        return advertisement
    }

    fun processAdvertisement(lsa: LinkStateAdvertisement): LinkStateAdvertisementDecision = lock.write {
        val now = clock.currentTimeMillis()
        // With the default tolerance and now = 1000, any timestamp above 31000 is rejected.
        if (lsa.timestampMs > now + futureTimestampToleranceMs) {
            return@write LinkStateAdvertisementDecision(accepted = false, shouldReflood = false)
        }

        // The TTL is capped before the expiry check, so a 10-minute TTL is stored as 5 minutes
        // with the defaults.
        val boundedTtl = minOf(lsa.ttlMs, maxAcceptedTtlMs)
        val bounded = lsa.copy(ttlMs = boundedTtl)
        if (bounded.isExpired(now)) {
            return@write LinkStateAdvertisementDecision(accepted = false, shouldReflood = false)
        }
        val existing = advertisements[bounded.originPeerId]
        // A first or expired entry has no sequence to compare against, so the sequence is bounded
        // by wall time, which is also where local sequences start.
        val accepted =
            if (existing == null || existing.isExpired(now)) {
                // Unknown origin: bound the sequence number relative to wall time.
                bounded.sequenceNumber <= now + maxSequenceAdvance
            } else {
                isSequenceNewer(
                    newSequence = bounded.sequenceNumber,
                    existingSequence = existing.sequenceNumber,
                    maxSequenceAdvance = maxSequenceAdvance,
                )
            }
        if (!accepted) return@write LinkStateAdvertisementDecision(accepted = false, shouldReflood = false)

        advertisements[bounded.originPeerId] = bounded
        evictOverflowLocked(now)
        recomputeLocked()
        // Accepted copies of this peer's own advertisement are stored but not passed on again.
        return@write LinkStateAdvertisementDecision(
            accepted = true,
            shouldReflood = bounded.originPeerId != localPeerId,
        )
    }

    fun expireStaleAdvertisements(): Int =  lock.write {
        val now = clock.currentTimeMillis()
        val before = advertisements.size
        advertisements.entries.removeIf { (_, advertisement) -> advertisement.isExpired(now) }
        val removed = before - advertisements.size
        if (removed > 0) recomputeLocked()
        removed
    }

    /**
     * The expiry step takes and releases the write lock before the read lock is taken, so the two
     * locks are never held together.
     */
    fun nextHopFor(destinationPeerId: String): String? {
        expireStaleAdvertisements()
        return lock.read { cachedNextHops[destinationPeerId] }
    }

    fun nextHopTable(): Map<String, String> {
        expireStaleAdvertisements()
        return lock.read { cachedNextHops.toSortedMap() }
    }

    fun advertisementsSnapshot(): List<LinkStateAdvertisement> {
        expireStaleAdvertisements()
        return lock.read { advertisements.values.sortedBy { it.originPeerId } }
    }

    private fun recomputeLocked() {
        data class QueueEntry(val peerId: String, val distance: Long, val firstHop: String)

        val graph = mutableMapOf<String, MutableList<LinkStateAdvertisement.Link>>()
        // The search works on a copy, so it sees one fixed set of advertisements.
        val current = advertisements.toMap()
        current.values.forEach { advertisement ->
            advertisement.links.forEach { link ->
                val otherAdvertisement = current[link.peerId] ?: return@forEach
                // A link counts only when both ends list each other, and it costs the larger of
                // the two directions. A->B at 3 and B->A at 5 gives an edge of 5 both ways.
                val reverse = otherAdvertisement.links.firstOrNull { it.peerId == advertisement.originPeerId }
                    ?: return@forEach
                val cost = maxOf(link.cost, reverse.cost)
                graph.addGraphLink(advertisement.originPeerId, link.peerId, cost)
                graph.addGraphLink(link.peerId, advertisement.originPeerId, cost)
            }
        }

        // Adds the local peer even with no links, so the search still runs and yields an empty
        // table.
        graph.computeIfAbsent(localPeerId) { mutableListOf() }
        val bestDistance = mutableMapOf(localPeerId to 0L)
        val bestFirstHop = mutableMapOf<String, String>()
        // Ties on distance are broken by first hop and then peer id, so equal-cost paths resolve
        // the same way every time.
        val queue = PriorityQueue<QueueEntry>(
            compareBy<QueueEntry> { it.distance }
                .thenBy { it.firstHop }
                .thenBy { it.peerId },
        )

        // Each direct neighbor is its own first hop.
        for (link in graph[localPeerId].orEmpty().sortedWith(compareBy({ it.cost }, { it.peerId }))) {
            if (recordBetterPath(link.peerId, link.cost, link.peerId, bestDistance, bestFirstHop)) {
                queue.add(QueueEntry(link.peerId, link.cost, link.peerId))
            }
        }

        while (queue.isNotEmpty()) {
            val entry = queue.poll()
            // Skips queue entries that a shorter or preferred path has since replaced.
            if (bestDistance[entry.peerId] != entry.distance || bestFirstHop[entry.peerId] != entry.firstHop) continue
            graph[entry.peerId].orEmpty().sortedWith(compareBy({ it.cost }, { it.peerId })).forEach { link ->
                if (link.peerId == localPeerId) return@forEach
                val nextDistance = entry.distance + link.cost
                if (recordBetterPath(link.peerId, nextDistance, entry.firstHop, bestDistance, bestFirstHop)) {
                    queue.add(QueueEntry(link.peerId, nextDistance, entry.firstHop))
                }
            }
        }

        cachedNextHops = bestFirstHop.toSortedMap()
    }

    private fun evictOverflowLocked(now: Long) {
        advertisements.entries.removeIf { (_, advertisement) -> advertisement.isExpired(now) }
        if (advertisements.size <= maxAdvertisements) return

        // Only non-local advertisements are evicted, oldest timestamp first and ties broken by
        // origin id, until the count is back to maxAdvertisements.
        val victims = advertisements.values
            .asSequence()
            .filter { it.originPeerId != localPeerId }
            .sortedWith(compareBy({ it.timestampMs }, { it.originPeerId }))
            .take(advertisements.size - maxAdvertisements)
            .toList()
        // The two-argument remove deletes an entry only while it still maps to that same
        // advertisement.
        victims.forEach { victim ->
            advertisements.remove(victim.originPeerId, victim)
        }
    }

    companion object {
        const val DEFAULT_MAX_ADVERTISEMENTS = 4_096
        const val DEFAULT_MAX_ACCEPTED_TTL_MS = 5 * 60_000L
        const val DEFAULT_FUTURE_TIMESTAMP_TOLERANCE_MS = 30_000L
        const val DEFAULT_MAX_SEQUENCE_ADVANCE = 1_000_000L
    }
}
