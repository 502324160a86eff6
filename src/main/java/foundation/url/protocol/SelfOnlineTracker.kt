package foundation.url.protocol

import community.kotlin.clocks.simple.Clock
import java.util.concurrent.atomic.AtomicLong

/**
 * Tracks self-online status based on successful contact with peers.
 *
 * The threshold for considering ourselves offline is when we haven't had
 * successful contact with anyone for [SELF_OFFLINE_THRESHOLD_MS].
 */
class SelfOnlineTracker(private val clock: Clock) {
  companion object {
    /** If we don't hear from anyone for this long, presume offline */
    const val SELF_OFFLINE_THRESHOLD_MS = 60_000L
  }

  /**
   * Zero means no contact has been reported yet, not a timestamp.
   */
  private val lastSuccessfulContactMs = AtomicLong(0L)

  /**
   * Report a successful connection/contact with any peer.
   * This updates the "last seen online" timestamp.
   */
  fun reportSuccessfulContact() {
    lastSuccessfulContactMs.set(clock.currentTimeMillis())
  }

  /**
   * Check if we believe we are online.
   * Returns true if we've had successful contact recently.
   * Returns true if no data has been collected yet (benefit of the doubt).
   */
  fun isSelfOnline(): Boolean {
    val lastContact = lastSuccessfulContactMs.get()
    // Before any report we answer online, so startup is not treated as offline.
    if (lastContact == 0L) return true // No data yet, benefit of the doubt

    val now = clock.currentTimeMillis()
    // Example: last contact at 100000 ms, now 160000 ms gives 60000, not below the threshold, so
    // offline.
    return now - lastContact < SELF_OFFLINE_THRESHOLD_MS
  }

}
