/*
 * Adds ascending cost as a tie-breaker behind another link comparator.
 */
package foundation.url.protocol

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Orders links by a previous comparator, then by ascending cost.
 */
private class LinkCostComparator(
    private val previous: Comparator<LinkStateAdvertisement.Link>
) : Comparator<LinkStateAdvertisement.Link> {
    override fun compare(a: LinkStateAdvertisement.Link, b: LinkStateAdvertisement.Link): Int {
        val previousResult = previous.compare(a, b)
        return if (previousResult != 0) {
            previousResult
        } else {
            // Example: if the previous comparator ties and the costs are 3 and 7, the result is
            // negative, so the cost-3 link sorts first.
            compareValues(a.cost, b.cost)
        }
    }
}
