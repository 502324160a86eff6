package foundation.url.protocol

/**
 * Comparator that sorts BootstrapPeers by lastSeenTimestamp descending (most recent first).
 */
class LastSeenDescendingComparator : Comparator<BootstrapPeer> {
    override fun compare(a: BootstrapPeer, b: BootstrapPeer): Int {
        // Swapping a and b reverses natural order. compareValues sorts null first, so with b and a
        // swapped, peers with a null timestamp sort last.
        return compareValues(b.lastSeenTimestamp, a.lastSeenTimestamp)
    }
}
