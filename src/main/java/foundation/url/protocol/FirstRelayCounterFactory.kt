package foundation.url.protocol

import java.util.concurrent.atomic.AtomicInteger

/**
 * Creates a zeroed counter for a next-hop peer.
 */
private object FirstRelayCounterFactory : (String) -> AtomicInteger {
    override operator fun invoke(
        candidate: String
    ): AtomicInteger = AtomicInteger(0)
}
