package foundation.url.protocol

import java.util.concurrent.atomic.AtomicInteger

/**
 * Generated from lambda in [RelayService.handleRelayRequest].
 */
private object SecondRelayCounterFactory : (String) -> AtomicInteger {
    override operator fun invoke(
        candidate: String
    ): AtomicInteger = AtomicInteger(0)
}
