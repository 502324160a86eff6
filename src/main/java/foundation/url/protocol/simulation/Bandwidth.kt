@file:JvmName("BandwidthKt")

package foundation.url.protocol.simulation

import java.util.concurrent.CompletableFuture

/**
 * Represents network bandwidth capacity
 *
 * Bandwidth is measured in bytes per second and can limit message transmission rates.
 *
 * @property bytesPerSecond Maximum data transfer rate in bytes per second
 */
data class Bandwidth(val bytesPerSecond: Long) {
    /**
     * Every instance, including results of div, times and the factory methods, must pass this
     * check, so a division that rounds to zero throws here rather than yielding a zero rate.
     */
    init {
        require(bytesPerSecond > 0) { "Bandwidth must be positive: $bytesPerSecond" }
    }

    /**
     * Calculate transmission time for a message of given size
     *
     * @param sizeBytes Message size in bytes
     * @return Transmission time in milliseconds
     */
    fun transmitTimeMs(sizeBytes: Long): Long {
        // Long.MAX_VALUE is the UNLIMITED marker, so it is matched exactly; any finite rate,
        // however large, goes through the division below.
        if (bytesPerSecond == Long.MAX_VALUE) return 0L // Unlimited bandwidth
        // Integer division truncates, e.g. 100 bytes at 1 Mbps (125,000 B/s) gives 100000 / 125000
        // = 0 ms; sizes above about Long.MAX_VALUE / 1000 overflow the multiply.
        return (sizeBytes * 1000) / bytesPerSecond
    }

    /**
     * Calculate how many bytes can be transmitted in the given time period
     *
     * @param timeMs Time period in milliseconds
     * @return Maximum number of bytes transmittable in the time period
     */
    fun bytesInTime(timeMs: Long): Long {
        // The unlimited rate is special-cased because bytesPerSecond * timeMs would overflow for
        // any timeMs above 1.
        if (bytesPerSecond == Long.MAX_VALUE) return Long.MAX_VALUE // Unlimited
        // Truncates toward zero, e.g. 125,000 B/s over 7 ms gives 875,000 / 1000 = 875 bytes.
        return (bytesPerSecond * timeMs) / 1000
    }

    /**
     * Divide bandwidth among multiple peers
     *
     * Useful for modeling shared network capacity.
     *
     * @param divisor Number to divide by (must be positive)
     * @return New bandwidth divided by divisor
     */
    operator fun div(divisor: Int): Bandwidth {
        require(divisor > 0) { "Divisor must be positive: $divisor" }
        // Truncating division, e.g. 125,000 / 3 = 41,666 B/s; a divisor larger than the rate gives
        // 0 and the init check throws.
        return Bandwidth(bytesPerSecond / divisor)
    }

    /**
     * Multiply bandwidth (e.g., for modeling upgrades)
     *
     * @param multiplier Multiplier (must be positive)
     * @return New bandwidth multiplied by multiplier
     */
    operator fun times(multiplier: Int): Bandwidth {
        require(multiplier > 0) { "Multiplier must be positive: $multiplier" }
        // No overflow check is made here; a wrapped negative product is rejected by init, but a
        // wrapped positive one is not.
        return Bandwidth(bytesPerSecond * multiplier)
    }

    override fun toString(): String {
        // Convert to Mbps for readability
        val mbps = bytesPerSecond / 125_000 // 1 Mbps = 125,000 bytes/sec

        return when {
            // Whole-unit integer division drops fractions, e.g. 1,500 Mbps prints as "1 Gbps".
            mbps >= 1000 -> "${mbps / 1000} Gbps"
            mbps >= 1 -> "$mbps Mbps"
            // Rates below 125,000 B/s fall through to here, e.g. 7,000 B/s prints as "56 Kbps".
            bytesPerSecond >= 125 -> "${bytesPerSecond / 125} Kbps"
            else -> "$bytesPerSecond B/s"
        }
    }

    /**
     * All factories convert bits to bytes at 8 bits per byte with decimal prefixes, and widen to
     * Long before multiplying so large Int inputs cannot overflow.
     */
    companion object {
        /** Unlimited bandwidth (no throttling) */
        val UNLIMITED = Bandwidth(Long.MAX_VALUE)

        /**
         * Create bandwidth from megabits per second (common network measurement)
         *
         * @param mbitsPerSecond Mega bits per second
         * @return Bandwidth in bytes per second
         */
        fun mbps(mbitsPerSecond: Int): Bandwidth {
            require(mbitsPerSecond > 0) { "Mbps must be positive: $mbitsPerSecond" }
            return Bandwidth(mbitsPerSecond.toLong() * 125_000) // 1 Mbps = 125,000 bytes/sec
        }

        /**
         * Create bandwidth from kilobits per second
         *
         * @param kbitsPerSecond Kilo bits per second
         * @return Bandwidth in bytes per second
         */
        fun kbps(kbitsPerSecond: Int): Bandwidth {
            require(kbitsPerSecond > 0) { "Kbps must be positive: $kbitsPerSecond" }
            return Bandwidth(kbitsPerSecond.toLong() * 125) // 1 Kbps = 125 bytes/sec
        }

        /**
         * Create bandwidth from gigabits per second
         *
         * @param gbitsPerSecond Giga bits per second
         * @return Bandwidth in bytes per second
         */
        fun gbps(gbitsPerSecond: Int): Bandwidth {
            require(gbitsPerSecond > 0) { "Gbps must be positive: $gbitsPerSecond" }
            return Bandwidth(gbitsPerSecond.toLong() * 125_000_000) // 1 Gbps = 125,000,000 bytes/sec
        }

        /**
         * Create bandwidth from bytes per second
         *
         * @param bytesPerSecond Bytes per second
         * @return Bandwidth instance
         */
        fun bytesPerSec(bytesPerSecond: Long): Bandwidth {
            require(bytesPerSecond > 0) { "Bytes per second must be positive: $bytesPerSecond" }
            return Bandwidth(bytesPerSecond)
        }
    }
}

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
