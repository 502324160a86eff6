@file:JvmName("MessageDelayerKt")

package foundation.url.protocol.simulation

import java.util.Random
import java.util.concurrent.CompletableFuture

/**
 * Controls when messages are delivered
 *
 * Allows the simulation to control message delivery timing for realistic network modeling.
 * Can simulate various network conditions like no delay, fixed delay, or random delays.
 *
 * ## No Delay
 *
 * Messages delivered immediately:
 * ```kotlin
 * val delayer = MessageDelayer.NO_DELAY
 * ```
 *
 * ## Constant Delay
 *
 * Fixed delay for all messages:
 * ```kotlin
 * val delayer = MessageDelayer.constant(clock, 10) // 10ms delay
 * ```
 *
 * ## Randomized Delay
 *
 * Random delay within a range (simulates network jitter):
 * ```kotlin
 * val delayer = MessageDelayer.randomized(clock, 5, 50, random)
 * ```
 *
 * ## Implementation Notes
 *
 * - Should be deterministic for reproducible simulations
 * - Can use SimulationClock for scheduled delivery
 * - May return already-completed future for NO_DELAY case
 */
fun interface MessageDelayer {
    /**
     * Delay message delivery
     *
     * Returns a CompletableFuture that completes when the message should be delivered.
     *
     * The simulation controls the delay implementation - could be instant, scheduled,
     * or completely custom logic.
     *
     * @param sizeBytes Message size for bandwidth calculation
     * @return CompletableFuture that completes when message should be delivered
     */
    fun delay(sizeBytes: Long): CompletableFuture<Unit>

    /**
     * Every factory returns futures that complete only through the clock or immediately, so a
     * simulation stays reproducible when its clock and Random are.
     */
    companion object {
        /**
         * No delay - deliver messages immediately
         *
         * Returns an already-completed future without using the clock.
         */
        val NO_DELAY = MessageDelayer {
            // The single shared instance ignores sizeBytes and allocates no clock event.
            CompletableFuture.completedFuture(Unit)
        }

        /**
         * Constant delay for all messages
         *
         * @param clock SimulationClock for scheduling
         * @param delayMs Delay in milliseconds
         * @return MessageDelayer with constant delay
         */
        fun constant(clock: SimulationClock, delayMs: Long): MessageDelayer {
            // A zero delay is mapped to NO_DELAY, so constant(clock, 0) returns the same object
            // and never schedules.
            require(delayMs >= 0) { "Delay must be non-negative: $delayMs" }
            return if (delayMs == 0L) NO_DELAY else MessageDelayer { clock.scheduleAfter(delayMs) }
        }

        /**
         * Random delay within a range
         *
         * Simulates network jitter where message delivery time varies.
         *
         * @param clock SimulationClock for scheduling
         * @param minMs Minimum delay
         * @param maxMs Maximum delay
         * @param random Random number generator (for determinism)
         * @return MessageDelayer with random delay
         */
        fun randomized(
            clock: SimulationClock,
            minMs: Long,
            maxMs: Long,
            random: Random
        ): MessageDelayer {
            require(minMs >= 0) { "Minimum delay must be non-negative: $minMs" }
            // Equal bounds are allowed and are handled as a constant delay below.
            require(maxMs >= minMs) { "Maximum delay must be >= minimum: $maxMs < $minMs" }

            // Collapsing to constant avoids calling nextLong(1) and consuming a value from random,
            // which would shift later random draws.
            return if (minMs == maxMs) {
                constant(clock, minMs)
            } else {
                MessageDelayer {
                    // The bound is inclusive, e.g. 5..50 draws nextLong(46) for 0..45 and adds 5.
                    val delay = minMs + random.nextLong(maxMs - minMs + 1).coerceAtLeast(0)
                    clock.scheduleAfter(delay)
                }
            }
        }

        /**
         * Chain two MessageDelayer instances sequentially
         *
         * Total delay is the sum of both delayers' delays. Useful for combining
         * latency and bandwidth throttling.
         *
         * @param first First MessageDelayer to apply
         * @param second Second MessageDelayer to apply
         * @return Combined MessageDelayer
         */
        fun chained(first: MessageDelayer, second: MessageDelayer): MessageDelayer {
            // The second delay starts only after the first completes, so the delays add; a failure
            // in the first skips the second.
            return MessageDelayer { sizeBytes ->
                first.delay(sizeBytes).thenCompose { second.delay(sizeBytes) }
            }
        }

        /**
         * Run multiple delayers in parallel and use the last one to complete
         *
         * Useful for simulating multiple delay sources where the message arrives
         * after the slowest component completes.
         *
         * @param delayer1 First delay source
         * @param delayer2 Second delay source
         * @return Combined MessageDelayer
         */
        fun parallel(
            delayer1: MessageDelayer,
            delayer2: MessageDelayer
        ): MessageDelayer {
            // Both delays start together, so the total is the larger of the two, not the sum;
            // either failing fails the result.
            return MessageDelayer { sizeBytes ->
                CompletableFuture.allOf(
                    delayer1.delay(sizeBytes),
                    delayer2.delay(sizeBytes)
                ).thenApply { }
            }
        }
    }
}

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
