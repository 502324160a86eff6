package foundation.url.protocol

/**
 * A local AI CLI running in a pseudo-terminal, as served to remote callers.
 *
 * Implements AutoCloseable so the terminal session is released on close.
 */
interface AiCliPtyAdapter : AutoCloseable {
    /** Start the CLI with the given terminal size. */
    fun start(columns: Int, rows: Int)

    /** Render the current screen as text. */
    fun renderScreen(columns: Int, rows: Int): String

    /** Render the current screen as text together with the cursor state. */
    fun renderScreenWithCursor(columns: Int, rows: Int): RenderedScreenData

    /** Resize the terminal. */
    fun resize(columns: Int, rows: Int)

    /** Type a string into the terminal. */
    fun sendString(s: String)

    /** Write raw bytes to the terminal. */
    fun sendBytes(bytes: ByteArray)

    /**
     * Each of these writes the one named key to the terminal.
     */
    fun sendEnter()
    fun sendBackspace()
    fun sendTab()

    /** Send Ctrl together with the given key. */
    fun sendCtrl(c: Char)

    /**
     * Cursor-movement and line-navigation keys.
     */
    fun sendArrowUp()
    fun sendArrowDown()
    fun sendArrowRight()
    fun sendArrowLeft()
    fun sendHome()
    fun sendEnd()

    /** Interrupt the CLI's current work. */
    fun interrupt()

    /** Capture the screen output produced over the given duration. */
    fun captureScreenFor(durationMs: Long, columns: Int, rows: Int, mirrorRaw: Boolean): String

    /** Whether the CLI process is still running. */
    val isAlive: Boolean

    /** Whether the CLI is busy or idle. */
    val status: ExecutionStatus

    /** Set (or clear, with null) the callback run when the screen changes. */
    fun setOnInvalidation(handler: (() -> Unit)?)

    /** Records of the session log. */
    fun sessionLogRecords(): List<Any>

    /** The CLI's session ID, if it has one. */
    fun getSessionId(): String?

    /** Preview of the command line that runs the CLI. */
    fun commandPreview(): String

    /** Persist the given session ID; returns whether it was stored. */
    fun persistSessionId(sessionId: String): Boolean

    /** Ask the CLI a standalone prompt and return its answer. */
    suspend fun getStandaloneResponse(prompt: String): String?

    /** Debug information about idle detection. */
    fun getIdleDetectionDebugInfo(): Map<String, Any>

    /** Usage quota of the CLI's account. */
    fun quotaStatus(): RemoteAiCliQuotaStatus
}
