package foundation.url.protocol

import java.util.concurrent.atomic.AtomicInteger

/**
 * Generated from lambda in [RelayService.recordRelayForwarding].
 */
private object ForwardingCounterFactory : (String) -> AtomicInteger {
    override operator fun invoke(
        k: String
    ): AtomicInteger = AtomicInteger(0)
}
