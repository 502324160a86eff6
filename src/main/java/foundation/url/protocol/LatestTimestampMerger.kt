package foundation.url.protocol

import kotlin.math.max

/**
 * Generated from lambda in [RelayService.recordServiceWithdrawal].
 */
private object LatestTimestampMerger : (Long, Long) -> Long? {
    /**
     * Keeps the later timestamp, so an older withdrawal never overwrites a newer one.
     */
    override operator fun invoke(a: Long, b: Long): Long? = max(a, b)
}
