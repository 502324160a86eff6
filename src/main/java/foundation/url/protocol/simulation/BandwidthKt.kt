@file:JvmName("BandwidthKt")

package foundation.url.protocol.simulation

import java.util.concurrent.CompletableFuture

/**
 * Extension function to combine BandwidthDelayer with propagation latency
 *
 * @param baseLatencyMs Base network latency in milliseconds
 * @return Combined MessageDelayer
 */
fun BandwidthDelayer.withLatency(baseLatencyMs: Long): MessageDelayer {
    // Negative latency could cancel transmission time and let the total fall below zero.
    require(baseLatencyMs >= 0) { "Base latency must be non-negative: $baseLatencyMs" }

    val bandwidthDelayer = this
    return MessageDelayer { sizeBytes ->
        // Calculate bandwidth-based transmission delay
        val transmitTime = bandwidthDelayer.bandwidth.transmitTimeMs(sizeBytes)
        // For example, 50 ms latency plus 125,000 bytes at 1 Mbps (1,000 ms) gives 1,050 ms as a
        // single scheduled delay rather than two chained ones.
        val totalDelay = baseLatencyMs + transmitTime

        // Only reached when both parts are zero, since latency is non-negative and transmission
        // time truncates to at least 0.
        if (totalDelay <= 0) {
            CompletableFuture.completedFuture(Unit)
        } else {
            bandwidthDelayer.clock.scheduleAfter(totalDelay)
        }
    }
}
