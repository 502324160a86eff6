package foundation.url.protocol

/**
 * Execution status for a service node.
 */
public enum class ExecutionStatus {
    /**
     * BUSY and IDLE are the only states there are.
     */
    BUSY,
    IDLE
}
