/*
 * Proxies a remote AI CLI terminal over RPC. Each public method forwards a named request with a
 * small argument map through the connection. The method then passes the reply to handleResponse,
 * which turns a remote error into RemoteAiCliPtyException, and converts the result, which may
 * arrive as JSONObject/JSONArray or as Map/List. The closed flag is shared by all methods. Once
 * closed, command methods throw IllegalStateException, while isAlive and the query methods from
 * sessionLogRecords to quotaStatus return a fallback value and also swallow failures. A separate
 * flag tracks whether the connection is subscribed to invalidation events, so subscription changes
 * only on a null/non-null handler transition.
 */
package foundation.url.protocol

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import org.json.JSONArray
import org.json.JSONObject

/**
 * RemoteAiCliPty forwards RPC calls to an AiCliPty server on the remote side.
 *
 * Implements AutoCloseable to ensure remote session cleanup.
 */
class RemoteAiCliPty(
    private val connection: RemotePtyConnection,
    private val effectHandler: RemoteEffectHandler? = null
) : AutoCloseable {

    /**
     * Set exactly once by close; getAndSet there makes repeated close calls no-ops, and every
     * other method reads it first.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Read when each invalidation event arrives, not when subscribing, so replacing a non-null
     * handler takes effect without resubscribing.
     */
    private var invalidationHandler: (() -> Unit)? = null
    /**
     * True while a subscription is registered on the connection; flipped with getAndSet so
     * subscribe and unsubscribe each run once per transition.
     */
    private val statusSubscribed = AtomicBoolean(false)

    /**
     * Start the remote AiCliPty.
     */
    fun start(columns: Int = 120, rows: Int = 64) {
        // Fails fast with IllegalStateException before any request is sent.
        checkNotClosed()
        val response = connection.sendRequest(
            "start",
            mapOf("columns" to columns, "rows" to rows)
        )
        // The result is ignored; only a remote error matters, raised as RemoteAiCliPtyException.
        handleResponse(response)
    }

    /**
     * Check if remote is alive.
     */
    fun isAlive(): Boolean {
        if (closed.get()) return false
        return try {
            // No handleResponse here: an error reply is not thrown, and only a Boolean result can
            // yield true.
            val response = connection.sendRequest("isAlive", emptyMap())
            response.result as? Boolean ?: false
        } catch (e: Exception) {
            // Any failure, transport or otherwise, is reported as not alive instead of
            // propagating.
            false
        }
    }

    /**
     * Render remote screen.
     */
    fun renderScreen(columns: Int, rows: Int): String {
        checkNotClosed()
        val response = connection.sendRequest(
            "renderScreen",
            mapOf("columns" to columns, "rows" to rows)
        )
        handleResponse(response)
        // A null or non-String result becomes an empty screen rather than an error.
        return (response.result as? String) ?: ""
    }

    /**
     * Render the remote screen along with the remote emulator cursor.
     */
    fun renderScreenWithCursor(columns: Int, rows: Int): RemoteRenderedScreen {
        checkNotClosed()
        val response = connection.sendRequest(
            "renderScreenWithCursor",
            mapOf("columns" to columns, "rows" to rows)
        )
        handleResponse(response)

        // Both result shapes use the same defaults: text "", cursor (0, 1), visible true. For
        // example, {"text":"ab","cursorX":3} yields cursorX 3, cursorY 1, cursorVisible true. Any
        // other type gives the all-default screen.
        return when (val result = response.result) {
            is JSONObject -> RemoteRenderedScreen(
                text = result.optString("text", ""),
                cursorX = result.optInt("cursorX", 0),
                cursorY = result.optInt("cursorY", 1),
                cursorVisible = result.optBoolean("cursorVisible", true)
            )
            is Map<*, *> -> RemoteRenderedScreen(
                text = result["text"] as? String ?: "",
                cursorX = (result["cursorX"] as? Number)?.toInt() ?: 0,
                cursorY = (result["cursorY"] as? Number)?.toInt() ?: 1,
                cursorVisible = result["cursorVisible"] as? Boolean ?: true
            )
            else -> RemoteRenderedScreen(text = "", cursorX = 0, cursorY = 1, cursorVisible = true)
        }
    }

    /**
     * Resize remote PTY.
     */
    fun resize(columns: Int, rows: Int) {
        checkNotClosed()
        val response = connection.sendRequest(
            "resize",
            mapOf("columns" to columns, "rows" to rows)
        )
        handleResponse(response)
    }

    /**
     * Send string to remote.
     */
    fun sendString(s: String) {
        checkNotClosed()
        val response = connection.sendRequest(
            "sendString",
            mapOf("s" to s)
        )
        handleResponse(response)
    }

    /**
     * Send bytes to remote (base64 encoded).
     */
    fun sendBytes(bytes: ByteArray) {
        checkNotClosed()
        // Bytes travel as a base64 string so arbitrary binary fits a string-valued parameter; e.g.
        // the single byte 0x1B is sent as "Gw==".
        val base64 = java.util.Base64.getEncoder().encodeToString(bytes)
        val response = connection.sendRequest(
            "sendBytes",
            mapOf("bytesBase64" to base64)
        )
        handleResponse(response)
    }

    /**
     * Send enter to remote.
     */
    fun sendEnter() {
        checkNotClosed()
        val response = connection.sendRequest("sendEnter", emptyMap())
        handleResponse(response)
    }

    /**
     * Send backspace to remote.
     */
    fun sendBackspace() {
        checkNotClosed()
        val response = connection.sendRequest("sendBackspace", emptyMap())
        handleResponse(response)
    }

    /**
     * Send tab to remote.
     */
    fun sendTab() {
        checkNotClosed()
        val response = connection.sendRequest("sendTab", emptyMap())
        handleResponse(response)
    }

    /**
     * Send ctrl key combination.
     */
    fun sendCtrl(c: Char) {
        checkNotClosed()
        val response = connection.sendRequest(
            "sendCtrl",
            mapOf("char" to c.toString())
        )
        handleResponse(response)
    }

    /**
     * Send arrow up.
     */
    fun sendArrowUp() {
        checkNotClosed()
        val response = connection.sendRequest("sendArrowUp", emptyMap())
        handleResponse(response)
    }

    /**
     * Send arrow down.
     */
    fun sendArrowDown() {
        checkNotClosed()
        val response = connection.sendRequest("sendArrowDown", emptyMap())
        handleResponse(response)
    }

    /**
     * Send arrow right.
     */
    fun sendArrowRight() {
        checkNotClosed()
        val response = connection.sendRequest("sendArrowRight", emptyMap())
        handleResponse(response)
    }

    /**
     * Send arrow left.
     */
    fun sendArrowLeft() {
        checkNotClosed()
        val response = connection.sendRequest("sendArrowLeft", emptyMap())
        handleResponse(response)
    }

    /**
     * Send Home key.
     */
    fun sendHome() {
        checkNotClosed()
        val response = connection.sendRequest("sendHome", emptyMap())
        handleResponse(response)
    }

    /**
     * Send End key.
     */
    fun sendEnd() {
        checkNotClosed()
        val response = connection.sendRequest("sendEnd", emptyMap())
        handleResponse(response)
    }

    /**
     * Interrupt the AI CLI on the remote side via the "interrupt" RPC.
     */
    fun interrupt() {
        checkNotClosed()
        val response = connection.sendRequest("interrupt", emptyMap())
        handleResponse(response)
    }

    /**
     * Capture remote screen for the specified duration.
     */
    fun captureScreenFor(
        duration: Duration,
        columns: Int = 120,
        rows: Int = 64,
        mirrorRaw: Boolean = false
    ): String {
        checkNotClosed()
        val response = connection.sendRequest(
            "captureScreenFor",
            mapOf(
                "durationMs" to duration.inWholeMilliseconds,
                "columns" to columns,
                "rows" to rows,
                "mirrorRaw" to mirrorRaw
            )
        )
        handleResponse(response)
        return (response.result as? String) ?: ""
    }

    /**
     * Get remote execution status.
     */
    fun getStatus(): RemoteAiCliExecutionStatus {
        checkNotClosed()
        val response = connection.sendRequest("getStatus", emptyMap())
        handleResponse(response)
        // A missing or non-String result defaults to "IDLE"; a name matching no enum constant also
        // falls back to IDLE through the catch below.
        val statusStr = response.result as? String ?: "IDLE"
        return try {
            RemoteAiCliExecutionStatus.valueOf(statusStr)
        } catch (e: IllegalArgumentException) {
            RemoteAiCliExecutionStatus.IDLE
        }
    }

    /**
     * Set invalidation callback from remote.
     */
    fun setOnInvalidation(handler: (() -> Unit)?) {
        invalidationHandler = handler
        // First non-null handler subscribes; later non-null handlers only replace the field. A
        // null handler unsubscribes only if a subscription exists, so setting null twice is
        // harmless.
        if (handler != null && !statusSubscribed.getAndSet(true)) {
            // The event payload is ignored; the callback just invokes whatever handler is current,
            // doing nothing once it is null.
            connection.subscribeToInvalidations { _ ->
                invalidationHandler?.invoke()
            }
        } else if (handler == null && statusSubscribed.getAndSet(false)) {
            connection.unsubscribeFromInvalidations()
        }
    }

    /**
     * Get session log records from remote.
     */
    @Suppress("UNCHECKED_CAST")
    fun sessionLogRecords(): List<Any> {
        // Queries degrade to empty results after close instead of throwing like the command
        // methods.
        if (closed.get()) return emptyList()
        return try {
            val response = connection.sendRequest("sessionLogRecords", emptyMap())
            handleResponse(response)
            val result = response.result
            // JSONArray entries are copied by index as-is; a List result has its null elements
            // dropped; any other type yields an empty list.
            when (result) {
                is JSONArray -> (0 until result.length()).map { result.get(it) }
                is List<*> -> result.filterNotNull()
                else -> emptyList()
            }
        } catch (e: Exception) {
            // Catches everything, including the RemoteAiCliPtyException from handleResponse, so
            // remote errors also become an empty list.
            emptyList()
        }
    }

    /**
     * Get session identifier from remote.
     */
    fun getSessionId(): String? {
        // Null covers closed, failed, and non-String results alike; callers cannot tell these
        // apart.
        if (closed.get()) return null
        return try {
            val response = connection.sendRequest("getSessionId", emptyMap())
            handleResponse(response)
            response.result as? String
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Get command preview from remote.
     */
    fun commandPreview(): String {
        // "[closed]" marks a local close, whereas "[remote]" covers failures, remote errors and
        // non-String results.
        if (closed.get()) return "[closed]"
        return try {
            val response = connection.sendRequest("commandPreview", emptyMap())
            handleResponse(response)
            response.result as? String ?: "[remote]"
        } catch (e: Exception) {
            "[remote]"
        }
    }

    /**
     * Persist session ID on remote.
     */
    fun persistSessionId(sessionId: String): Boolean {
        if (closed.get()) return false
        return try {
            val response = connection.sendRequest("persistSessionId", mapOf("sessionId" to sessionId))
            handleResponse(response)
            // Only an explicit Boolean true from the remote counts as persisted; errors and other
            // result types return false.
            response.result as? Boolean ?: false
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Get remote response for standalone request.
     */
    suspend fun getStandaloneResponse(prompt: String): String {
        checkNotClosed()
        // Unlike the other methods this suspends. A null reply is raised as
        // RemoteAiCliPtyException with code INTERNAL_ERROR, so callers handle one exception type
        // for both missing and failed replies.
        val response = connection.sendRequestAsync(
            "getStandaloneResponse",
            mapOf("prompt" to prompt)
        ) ?: throw RemoteAiCliPtyException("INTERNAL_ERROR", "No response received")
        handleResponse(response)
        return response.result as? String ?: ""
    }

    /**
     * Get idle detection debug info from remote.
     */
    @Suppress("UNCHECKED_CAST")
    fun getIdleDetectionDebugInfo(): Map<String, Any> {
        if (closed.get()) return emptyMap()
        return try {
            val response = connection.sendRequest("getIdleDetectionDebugInfo", emptyMap())
            handleResponse(response)
            // A JSONObject is copied key by key; a Map keeps only String keys with non-null
            // values, e.g. {"a":1, 2:"x", "b":null} becomes {"a":1}.
            when (val result = response.result) {
                is JSONObject -> {
                    val map = mutableMapOf<String, Any>()
                    result.keys().forEach { key ->
                        map[key] = result.get(key)
                    }
                    map
                }
                is Map<*, *> -> result.filterKeys { it is String }
                    .mapKeys { it.key as String }
                    .filterValues { it != null }
                    .mapValues { it.value!! }
                else -> emptyMap()
            }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Get quota status from remote.
     */
    fun quotaStatus(): RemoteAiCliQuotaStatus {
        // The message ends up in errorMessage with supported false, so callers always get a status
        // object and never an exception.
        if (closed.get()) return unsupportedQuotaStatus("Quota status unavailable: RemoteAiCliPty is closed")
        return try {
            val response = connection.sendRequest("quotaStatus", emptyMap())
            handleResponse(response)
            parseQuotaStatus(response.result)
        } catch (t: Exception) {
            // Falls back to the exception's class name when it carries no message.
            unsupportedQuotaStatus("Quota status unavailable: ${t.message ?: t::class.java.name}")
        }
    }

    /**
     * Close remote session and disconnect.
     */
    override fun close() {
        // Only the first caller proceeds; later calls return immediately, even if the first is
        // still running.
        if (closed.getAndSet(true)) return
        try {
            // Cleared first so invalidation events arriving during shutdown invoke nothing.
            invalidationHandler = null
            connection.sendRequest("close", emptyMap())
        } catch (e: Exception) {
            // Returning from the catch still runs the finally block, so a failed close request is
            // swallowed and the connection is still closed.
            return
        } finally {
            // Runs on both success and failure, so the local connection is released whatever the
            // remote did.
            connection.close()
        }
    }

    /**
     * Internal: parse quota status from remote response.
     */
    private fun parseQuotaStatus(result: Any?): RemoteAiCliQuotaStatus {
        // The JSON and Map branches map the same fields. A missing fetchedAtEpochMillis becomes 0
        // and supported defaults to false, while metrics go through parseQuotaMetrics, which drops
        // entries that are neither JSONObject nor Map.
        return when (result) {
            is JSONObject -> RemoteAiCliQuotaStatus(
                supported = result.optBoolean("supported", false),
                metrics = parseQuotaMetrics(result.opt("metrics")),
                fetchedAtEpochMillis = (result.nullableNumber("fetchedAtEpochMillis") ?: 0L).toLong(),
                rawText = result.jsonStringOrNull("rawText"),
                errorMessage = result.jsonStringOrNull("errorMessage")
            )
            is Map<*, *> -> RemoteAiCliQuotaStatus(
                supported = result["supported"] as? Boolean ?: false,
                metrics = parseQuotaMetrics(result["metrics"]),
                fetchedAtEpochMillis = (result["fetchedAtEpochMillis"] as? Number)?.toLong() ?: 0L,
                rawText = result["rawText"] as? String,
                errorMessage = result["errorMessage"] as? String
            )
            else -> unsupportedQuotaStatus(
                "Quota status unavailable: expected quotaStatus result to be a JSONObject or Map, but was ${result?.javaClass?.name ?: "null"}"
            )
        }
    }

    /**
     * Internal: parse quota metrics list.
     */
    private fun parseQuotaMetrics(value: Any?): List<RemoteAiCliQuotaMetric> = when (value) {
        is JSONArray -> (0 until value.length()).mapNotNull { parseQuotaMetric(value.opt(it)) }
        is Iterable<*> -> value.mapNotNull { parseQuotaMetric(it) }
        is Array<*> -> value.mapNotNull { parseQuotaMetric(it) }
        else -> emptyList()
    }

    /**
     * Internal: parse a single quota metric.
     */
    private fun parseQuotaMetric(value: Any?): RemoteAiCliQuotaMetric? = when (value) {
        is JSONObject -> RemoteAiCliQuotaMetric(
            id = value.optString("id", ""),
            displayName = value.optString("displayName", ""),
            window = parseQuotaWindow(value.jsonStringOrNull("window")),
            model = value.jsonStringOrNull("model"),
            unit = value.optString("unit", ""),
            totalQuantity = value.nullableNumber("totalQuantity")?.toDouble(),
            usedQuantity = value.nullableNumber("usedQuantity")?.toDouble(),
            remainingQuantity = value.nullableNumber("remainingQuantity")?.toDouble(),
            resetsAtEpochMillis = value.nullableNumber("resetsAtEpochMillis")?.toLong(),
            resetsDescription = value.jsonStringOrNull("resetsDescription")
        )
        is Map<*, *> -> RemoteAiCliQuotaMetric(
            id = value["id"] as? String ?: "",
            displayName = value["displayName"] as? String ?: "",
            window = parseQuotaWindow(value["window"] as? String),
            model = value["model"] as? String,
            unit = value["unit"] as? String ?: "",
            totalQuantity = (value["totalQuantity"] as? Number)?.toDouble(),
            usedQuantity = (value["usedQuantity"] as? Number)?.toDouble(),
            remainingQuantity = (value["remainingQuantity"] as? Number)?.toDouble(),
            resetsAtEpochMillis = (value["resetsAtEpochMillis"] as? Number)?.toLong(),
            resetsDescription = value["resetsDescription"] as? String
        )
        else -> null
    }

    /**
     * Internal: parse quota window.
     */
    private fun parseQuotaWindow(value: String?): RemoteAiCliQuotaWindow = value?.let {
        // Null becomes UNKNOWN via the elvis; a string matching no constant, such as "hourly"
        // against upper-case names, hits the catch.
        try {
            RemoteAiCliQuotaWindow.valueOf(it)
        } catch (e: IllegalArgumentException) {
            RemoteAiCliQuotaWindow.UNKNOWN
        }
    } ?: RemoteAiCliQuotaWindow.UNKNOWN

    /**
     * Internal: get JSON string or null.
     */
    private fun JSONObject.jsonStringOrNull(key: String): String? {
        val value = opt(key)
        // Treats JSONObject.NULL like an absent key, and a non-String value such as the number 5
        // also yields null.
        return if (value == null || value == JSONObject.NULL) null else value as? String
    }

    /**
     * Internal: get nullable number.
     */
    private fun JSONObject.nullableNumber(key: String): Number? {
        val value = opt(key)
        // Same rule for numbers: absent or JSON null gives null, and a String like "12" is not
        // parsed and also gives null.
        return if (value == null || value == JSONObject.NULL) null else value as? Number
    }

    /**
     * Internal: create unsupported quota status.
     */
    private fun unsupportedQuotaStatus(errorMessage: String): RemoteAiCliQuotaStatus =
        RemoteAiCliQuotaStatus(
            supported = false,
            metrics = emptyList(),
            fetchedAtEpochMillis = 0L,
            rawText = null,
            errorMessage = errorMessage
        )

    /**
     * Internal: check if closed.
     */
    private fun checkNotClosed() {
        // Shared guard for the command methods; the query methods check the flag themselves and
        // return fallbacks instead.
        if (closed.get()) {
            throw IllegalStateException("RemoteAiCliPty is closed")
        }
    }

    /**
     * Internal: handle RPC response.
     */
    private fun handleResponse(response: Libp2pRpcProtocol.RpcResponse) {
        // Any non-null error object is fatal for the call; its code and message are carried into
        // the thrown exception unchanged.
        val error = response.error
        if (error != null) {
            throw RemoteAiCliPtyException(error.code, error.message)
        }
    }
}
