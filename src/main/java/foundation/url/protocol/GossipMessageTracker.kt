package foundation.url.protocol

import community.kotlin.clocks.simple.Clock
import community.kotlin.clocks.simple.SystemClock
import java.util.concurrent.ConcurrentHashMap

/**
 * Cache that tracks recently processed gossip message IDs.
 *
 * Rejects messages that have already been seen within the TTL window.
 */
class GossipMessageTracker(
	private val maxSize: Int = 10000,
	private val ttlMs: Long = 5 * 60 * 1000, // 5 minutes
	private val clock: Clock = SystemClock()
) {
	private val seenMessages = ConcurrentHashMap<String, Long>() // messageId -> timestamp
	@Volatile
	private var lastCleanupTime: Long = 0
	/**
	 * With the 5-minute default, a time-based sweep runs at most once every 150000 ms unless the
	 * map grows past maxSize.
	 */
	private val cleanupIntervalMs = ttlMs / 2

	/**
	 * Record a message as seen and return whether this is the first time we've seen it.
	 *
	 * @param messageId identifier of the message
	 * @return true if this is a new message, false if we've seen it before (duplicate)
	 */
	fun recordMessage(messageId: String): Boolean {
		val now = clock.currentTimeMillis()

		val existingTimestamp = seenMessages[messageId]
		if (existingTimestamp != null) {
			val ageMs = now - existingTimestamp
			// Age is measured from the last accepted sighting, since the stored timestamp is
			// refreshed only when an expired id is accepted again.
			if (ageMs < ttlMs) {
				// Duplicate within TTL window
				return false
			}
			// Expired duplicate can be treated as new, but update timestamp.
			if (!seenMessages.replace(messageId, existingTimestamp, now)) {
				// Another thread refreshed this entry, or a cleanup removed it; only in the second
				// case may this call still insert it as new.
				return seenMessages.putIfAbsent(messageId, now) == null
			}
			maybeCleanup(now)
			return true
		}

		// New message insertion.
		val previous = seenMessages.putIfAbsent(messageId, now)
		// Another thread inserted between the read and putIfAbsent, so this repeats the TTL and
		// compare-and-replace checks from above.
		if (previous != null) {
			val ageMs = now - previous
			if (ageMs < ttlMs) {
				return false
			}
			if (!seenMessages.replace(messageId, previous, now)) {
				return seenMessages.putIfAbsent(messageId, now) == null
			}
		}

		maybeCleanup(now)

		// Reached only when the insert won, or when an expired entry was replaced with this call's
		// timestamp; both count as first sight.
		return previous == null || (now - previous >= ttlMs)
	}

	/**
	 * Check if a message has been seen without recording it.
	 *
	 * @param messageId identifier of the message
	 * @return true if we've seen this message within the TTL window
	 */
	fun hasSeen(messageId: String): Boolean {
		val timestamp = seenMessages[messageId] ?: return false
		val now = clock.currentTimeMillis()
		val ageMs = now - timestamp
		if (ageMs >= ttlMs) {
			// Removes only if the timestamp is unchanged, so a concurrent refresh by recordMessage
			// is not lost.
			seenMessages.remove(messageId, timestamp)
			return false
		}
		return true
	}

	private fun maybeCleanup(now: Long) {
		val shouldCleanupBySize = seenMessages.size > maxSize
		// lastCleanupTime starts at 0, so the first recorded message always triggers a sweep.
		val shouldCleanupByTime = now - lastCleanupTime > cleanupIntervalMs
		if (shouldCleanupBySize || shouldCleanupByTime) {
			cleanOldEntries(now)
			lastCleanupTime = now
		}
	}

	private fun cleanOldEntries(now: Long) {
		val cutoff = now - ttlMs
		// Only entries older than ttlMs are removed, so the map can stay above maxSize when all
		// entries are recent.
		seenMessages.entries.removeIf { it.value < cutoff }
	}
}
