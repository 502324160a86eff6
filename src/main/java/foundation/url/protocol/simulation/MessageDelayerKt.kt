@file:JvmName("MessageDelayerKt")

package foundation.url.protocol.simulation

import java.util.Random
import java.util.concurrent.CompletableFuture

/**
 * Extension function to add jitter to an existing MessageDelayer
 *
 * Adds random jitter to the delay for realistic network simulation.
 *
 * Example:
 * ```kotlin
 * val baseDelayer = MessageDelayer.constant(clock, 50)  // 50ms base
 * val withJitter = baseDelayer.withJitter(clock, 0L..20L, random)  // 50-70ms
 * ```
 *
 * @param clock SimulationClock for scheduling
 * @param jitterMs LongRange for jitter (will be added to base delay)
 * @param random Random generator for determinism
 * @return MessageDelayer with added jitter
 */
fun MessageDelayer.withJitter(
    clock: SimulationClock,
    jitterMs: LongRange,
    random: Random
): MessageDelayer {
    // Jitter is drawn only after the base delay completes, so Random is consumed in completion
    // order.
    return MessageDelayer { sizeBytes ->
        this.delay(sizeBytes).thenCompose {
            // The range is inclusive, e.g. 0..20 draws nextLong(21) and adds 0, giving 0..20 ms.
            val jitter = jitterMs.first + random.nextLong(
                jitterMs.last - jitterMs.first + 1
            ).coerceAtLeast(0)

            // A zero jitter completes immediately without a clock event.
            if (jitter > 0) {
                clock.scheduleAfter(jitter)
            } else {
                CompletableFuture.completedFuture(Unit)
            }
        }
    }
}

/**
 * Extension function to add packet loss to an existing MessageDelayer
 *
 * Simulates unreliable networks by randomly failing message delivery.
 * Failed deliveries complete with exception.
 *
 * @param lossRate Probability (0.0-1.0) of dropping a packet
 * @param random Random generator for determinism
 * @return MessageDelayer with packet loss simulation
 */
fun MessageDelayer.withPacketLoss(
    lossRate: Double,
    random: Random
): MessageDelayer {
    // Range checks both bounds inclusively; NaN fails the check.
    require(lossRate in 0.0..1.0) { "Loss rate must be between 0.0 and 1.0: $lossRate" }

    // A zero rate returns the receiver itself, so no random value is consumed per message.
    return if (lossRate > 0) {
        MessageDelayer { sizeBytes ->
            if (random.nextDouble() < lossRate) {
                // Packet dropped - fail the future
                CompletableFuture<Unit>().apply {
                    // The drop is decided before the underlying delayer runs, so a dropped message
                    // neither waits nor schedules anything.
                    completeExceptionally(
                        PacketLossException("Packet dropped (loss rate: $lossRate)")
                    )
                }
            } else {
                // Packet delivered
                this.delay(sizeBytes)
            }
        }
    } else {
        // The receiver is returned unchanged, so there is no extra wrapper.
        this
    }
}
