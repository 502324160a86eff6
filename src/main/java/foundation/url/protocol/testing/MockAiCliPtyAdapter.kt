/*
 * Stands in for an AI CLI PTY adapter in tests by recording what callers pass and returning fixed,
 * predictable values. start and resize store the requested size in public fields, and sendString
 * stores its text. Tests can set _status and _isAlive directly to drive the status and isAlive
 * properties. The handler registered through setOnInvalidation is called synchronously, on the
 * caller's thread, only from sendString and sendEnter, and the other key and control methods do
 * nothing. close only marks the adapter as no longer alive.
 */
package foundation.url.protocol.testing

import foundation.url.protocol.AiCliPtyAdapter
import foundation.url.protocol.ExecutionStatus
import foundation.url.protocol.RemoteAiCliQuotaMetric
import foundation.url.protocol.RemoteAiCliQuotaStatus
import foundation.url.protocol.RemoteAiCliQuotaWindow
import foundation.url.protocol.RenderedScreenData

/**
 * Mock implementation of AiCliPtyAdapter for testing
 */
class MockAiCliPtyAdapter : AiCliPtyAdapter {
    
    // Public fields for test access
    var started: Boolean = false
    /**
     * Written by start and resize, and stays 0 until one of them is called.
     */
    var columns: Int = 0
    var rows: Int = 0
    /**
     * Holds only the latest sendString argument; sendBytes and the key methods never change it.
     */
    var lastSentString: String? = null
    
    /**
     * Public and mutable so tests can set the state that status and isAlive return. Nothing else
     * here changes _status.
     */
    var _status: ExecutionStatus = ExecutionStatus.IDLE
    var _isAlive: Boolean = true
    private var _onInvalidation: (() -> Unit)? = null
    
    override fun start(columns: Int, rows: Int) {
        started = true
        this.columns = columns
        this.rows = rows
    }
    
    override fun renderScreen(columns: Int, rows: Int): String {
        // Echoes the requested size, so 80 and 24 give "Mock screen 80x24".
        return "Mock screen ${columns}x${rows}"
    }
    
    /**
     * Ignores the requested size and always reports the cursor at column 0, row 1.
     */
    override fun renderScreenWithCursor(columns: Int, rows: Int): RenderedScreenData {
        return RenderedScreenData(
            text = "Mock cursor screen",
            cursorX = 0,
            cursorY = 1,
            cursorVisible = true
        )
    }
    
    /**
     * Updates the stored size without touching started, so a resize before start leaves started
     * false.
     */
    override fun resize(columns: Int, rows: Int) {
        this.columns = columns
        this.rows = rows
    }
    
    override fun sendString(s: String) {
        lastSentString = s
        // Simulate invalidation for mock
        _onInvalidation?.invoke()
    }
    
    override fun sendBytes(bytes: ByteArray) {
    }

    override fun sendEnter() {
        _onInvalidation?.invoke()
    }

    override fun sendBackspace() {
    }

    override fun sendTab() {
    }

    override fun sendCtrl(c: Char) {
    }

    override fun sendArrowUp() {
    }

    override fun sendArrowDown() {
    }

    override fun sendArrowRight() {
    }

    override fun sendArrowLeft() {
    }

    override fun sendHome() {
    }

    override fun sendEnd() {
    }

    override fun interrupt() {
    }

    /**
     * Returns at once without waiting durationMs, and ignores the size and mirrorRaw arguments.
     */
    override fun captureScreenFor(durationMs: Long, columns: Int, rows: Int, mirrorRaw: Boolean): String {
        return "Captured for ${durationMs}ms"
    }
    
    override val isAlive: Boolean
        get() = _isAlive
    
    override val status: ExecutionStatus
        get() = _status
    
    override fun setOnInvalidation(handler: (() -> Unit)?) {
        _onInvalidation = handler
    }

    override fun sessionLogRecords(): List<Any> = emptyList()
    
    override fun getSessionId(): String? {
        return "mock-session-id"
    }
    
    override fun commandPreview(): String {
        return "mock-command"
    }
    
    /**
     * Reports success without storing anything, so getSessionId keeps returning the same fixed id.
     */
    override fun persistSessionId(sessionId: String): Boolean {
        return true
    }
    
    /**
     * Completes without suspending and echoes the prompt into the reply.
     */
    override suspend fun getStandaloneResponse(prompt: String): String? {
        return "Mock response to: $prompt"
    }
    
    override fun getIdleDetectionDebugInfo(): Map<String, Any> {
        return mapOf("mock" to true)
    }

    /**
     * Builds a new status on each call. Its two metrics have used and remaining quantities that
     * add up to the total: 25 + 75 = 100 and 400000 + 600000 = 1000000.
     */
    override fun quotaStatus(): RemoteAiCliQuotaStatus {
        return RemoteAiCliQuotaStatus(
            supported = true,
            metrics = listOf(
                RemoteAiCliQuotaMetric(
                    id = "mock.daily",
                    displayName = "Mock daily limit",
                    window = RemoteAiCliQuotaWindow.DAILY,
                    model = null,
                    unit = "percent",
                    totalQuantity = 100.0,
                    usedQuantity = 25.0,
                    remainingQuantity = 75.0,
                    resetsAtEpochMillis = null,
                    resetsDescription = null,
                ),
                RemoteAiCliQuotaMetric(
                    id = "mock.week.model-x",
                    displayName = "Mock weekly model-x tokens",
                    window = RemoteAiCliQuotaWindow.WEEKLY,
                    model = "model-x",
                    unit = "tokens",
                    totalQuantity = 1_000_000.0,
                    usedQuantity = 400_000.0,
                    remainingQuantity = 600_000.0,
                    resetsAtEpochMillis = 1_752_055_200_000L,
                    resetsDescription = "resets 23:00",
                ),
            ),
            fetchedAtEpochMillis = 1_752_048_000_000L,
            rawText = "mock quota status",
            errorMessage = null,
        )
    }
    
    /**
     * Changes only _isAlive; status, the stored size and the invalidation handler stay as they
     * were.
     */
    override fun close() {
        _isAlive = false
    }
}
