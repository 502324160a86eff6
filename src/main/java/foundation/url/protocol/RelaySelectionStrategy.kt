package foundation.url.protocol

/**
 * Relay selection strategies.
 */
enum class RelaySelectionStrategy {
    FASTEST,    // Lowest latency
    RANDOM,     // Random from available
    ROUND_ROBIN // Sequential rotation
}
