package foundation.url.protocol

import java.util.concurrent.atomic.AtomicInteger

/**
 * Creates a zeroed relay forwarding counter for a next-hop peer.
 */
private object ForwardingCounterFactory : (String) -> AtomicInteger {
    override operator fun invoke(
        nextHopPeerId: String
    ): AtomicInteger = AtomicInteger(0)
}
