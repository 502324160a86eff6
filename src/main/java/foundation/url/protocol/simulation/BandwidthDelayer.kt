package foundation.url.protocol.simulation

import java.util.concurrent.CompletableFuture

/**
 * MessageDelayer that applies bandwidth throttling
 *
 * Delays messages based on their size and the configured bandwidth limit.
 * Larger messages take longer to transmit.
 *
 * ## Bandwidth Modeling
 *
 * Transmission time = message size / bandwidth
 *
 * Example:
 * - 1 MB message at 1 Mbps bandwidth = 8 seconds transmission time
 *
 * If the computed transmission time rounds down to 0 ms, the message is delivered immediately.
 *
 * ## Examples
 *
 * ### Slow peer vs fast peer
 * ```kotlin
 * val slowPeer = BandwidthDelayer(Bandwidth.kbps(56), clock)    // Dial-up modem
 * val fastPeer = BandwidthDelayer(Bandwidth.mbps(100), clock)   // Fiber connection
 * ```
 *
 * @property bandwidth Maximum transfer rate
 * @property clock SimulationClock for scheduling delayed delivery
 */
class BandwidthDelayer(
    val bandwidth: Bandwidth,
    val clock: SimulationClock
) : MessageDelayer {

    /**
     * Only transmission time is modelled; propagation latency is added by withLatency.
     */
    override fun delay(sizeBytes: Long): CompletableFuture<Unit> {
        val transmitTime = bandwidth.transmitTimeMs(sizeBytes)
        // A zero result comes from truncation in transmitTimeMs, e.g. any message under 125 bytes
        // at 1 Mbps; it is delivered without touching the clock.
        return if (transmitTime <= 0) {
            CompletableFuture.completedFuture(Unit)
        } else {
            // Each call schedules on its own, so concurrent messages do not queue behind one
            // another for the shared bandwidth.
            clock.scheduleAfter(transmitTime)
        }
    }

    override fun toString(): String {
        return "BandwidthDelayer($bandwidth)"
    }
}
