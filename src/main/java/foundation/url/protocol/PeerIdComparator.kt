/*
 * Orders links by ascending peer id using natural ordering; equal ids compare as zero.
 */
package foundation.url.protocol

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Orders links by peer id.
 */
private class PeerIdComparator : Comparator<LinkStateAdvertisement.Link> {
    override fun compare(a: LinkStateAdvertisement.Link, b: LinkStateAdvertisement.Link): Int {
        return compareValues(a.peerId, b.peerId)
    }
}
