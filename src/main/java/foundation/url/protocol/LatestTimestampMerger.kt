package foundation.url.protocol

import kotlin.math.max

/**
 * Merges two withdrawal timestamps into the later one.
 */
private object LatestTimestampMerger : (Long, Long) -> Long? {
    /**
     * Keeps the later timestamp, so an older withdrawal never overwrites a newer one.
     */
    override operator fun invoke(a: Long, b: Long): Long? = max(a, b)
}
