/*
 * Helpers for link-state routing: a sequence comparison that tolerates wraparound, an
 * adjacency-map builder that keeps only the cheapest edge to each target, and a best-path recorder
 * that breaks distance ties by the smaller first hop.
 */
package foundation.url.protocol

internal fun isSequenceNewer(
    newSequence: Long,
    existingSequence: Long,
    maxSequenceAdvance: Long
): Boolean {
    // A sequence counts as newer when it is ahead by 1 through maxSequenceAdvance; for example,
    // existing 10, new 15 and advance 100 give distance 5, so it returns true, while an equal or
    // older sequence falls through.
    val distance = newSequence - existingSequence
    if (distance in 1..maxSequenceAdvance) {
        return true
    }
    // Sequence numbers wrapped around near Long.MAX_VALUE
    return existingSequence >= Long.MAX_VALUE - maxSequenceAdvance &&
        newSequence <= maxSequenceAdvance
}

internal fun MutableMap<String, MutableList<LinkStateAdvertisement.Link>>.addGraphLink(
    fromPeerId: String,
    toPeerId: String,
    cost: Long
) {
    // Each target appears at most once per source: a repeated link replaces the stored one only
    // when its cost is strictly lower, and otherwise it is ignored.
    val links = computeIfAbsent(fromPeerId) { mutableListOf() }
    val existingIndex = links.indexOfFirst { it.peerId == toPeerId }
    if (existingIndex == -1) {
        links.add(LinkStateAdvertisement.Link(toPeerId, cost))
    } else if (cost < links[existingIndex].cost) {
        links[existingIndex] = LinkStateAdvertisement.Link(toPeerId, cost)
    }
}

internal fun recordBetterPath(
    peerId: String,
    distance: Long,
    firstHop: String,
    bestDistance: MutableMap<String, Long>,
    bestFirstHop: MutableMap<String, String>
): Boolean {
    val existingDistance = bestDistance[peerId]
    val existingFirstHop = bestFirstHop[peerId]
    // Equal distances go to the smaller first hop in string order, so the result does not depend
    // on visit order; the method returns true only when both maps were updated.
    val better = existingDistance == null ||
        distance < existingDistance ||
        (distance == existingDistance && (existingFirstHop == null || firstHop < existingFirstHop))
    if (!better) return false
    bestDistance[peerId] = distance
    bestFirstHop[peerId] = firstHop
    return true
}
