package foundation.url.protocol

/** Execution state of a remote AI CLI session. */
enum class RemoteAiCliExecutionStatus { BUSY, IDLE }
