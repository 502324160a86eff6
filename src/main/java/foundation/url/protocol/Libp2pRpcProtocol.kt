/*
 * Defines the length-prefixed JSON wire protocol spoken over libp2p RPC streams: message type
 * constants, typed message classes with toJson/fromJson pairs, and frame readers and writers. Byte
 * arrays in params and results travel either inline as base64 or as indexed binary attachments
 * appended after the JSON body. Writers build one buffer through encodeMessage. Readers take a
 * big-endian length, reserve that many bytes from a process-wide fair semaphore, read and
 * structurally scan the body, and parse it with org.json. They then read attachments only when the
 * JSON contains binary_ref markers. parseMessage turns a parsed object into a typed message by its
 * type field, and the request id counter is shared process-wide like the semaphore.
 */
package foundation.url.protocol

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A missing or non-object metadata field gives an empty map. Each value is read with optString, so
 * a number such as 5 becomes the text "5".
 */
fun parseMetadataMap(json: JSONObject): Map<String, String> {
    val obj = json.optJSONObject("metadata") ?: return emptyMap()
    val map = mutableMapOf<String, String>()
    for (key in obj.keys()) {
        map[key] = obj.optString(key)
    }
    return map
}

/**
 * Protocol constants and wire-format helpers for the libp2p RPC channel.
 *
 * Wire format:
 *   - 4-byte big-endian length prefix
 *   - UTF-8 JSON body
 *   - optionally followed by binary attachments (see [encodeMessage])
 */
object Libp2pRpcProtocol {

    // ── LibP2P protocol IDs ──────────────────────────────────────────────

    /** Standard request/response on /aicli-rpc/1.0.0. */
    const val PROTOCOL_ID = "/aicli-rpc/1.0.0"
    const val PROTOCOL_VERSION = "1.0.0"

    /**
     * Libp2pRpcBinding offers this id ahead of PROTOCOL_ID during negotiation.
     */
    const val PROTOCOL_ID_V11 = "/aicli-rpc/1.1.0"
    const val PROTOCOL_VERSION_V11 = "1.1.0"

    // ── Message type constants for wire framing ──────────────────────────

    const val TYPE_REQUEST = "request"
    const val TYPE_RESPONSE = "response"
    const val TYPE_STREAM_START = "stream_start"
    const val TYPE_STREAM_DATA = "stream_data"
    const val TYPE_STREAM_END = "stream_end"

    /** Effect bridge: effect request / response. */
    const val TYPE_EFFECT_REQUEST = "effect_request"
    /**
     * effectData travels as a nested JSON object. result and error in an effect response are
     * optional.
     */
    const val TYPE_EFFECT_RESPONSE = "effect_response"

    /** Server-pushed observable subscribe / value / invalidation. */
    const val TYPE_OBSERVABLE_SUBSCRIBE = "observable_subscribe"
    const val TYPE_OBSERVABLE_UNSUBSCRIBE = "observable_unsubscribe"
    const val TYPE_OBSERVABLE_INVALIDATION = "observable_invalidation"
    const val TYPE_OBSERVABLE_VALUE = "observable_value"

    /**
     * The set below holds 14 types. Gossip, relay and routing types that parseMessage also accepts
     * are not in it.
     */
    const val TYPE_ERROR = "error"
    const val TYPE_PING = "ping"
    const val TYPE_PONG = "pong"

    /**
     * Message type discriminators reserved by the wire protocol.
     */
    val RESERVED_MESSAGE_TYPES: Set<String> = setOf(
        TYPE_REQUEST,
        TYPE_RESPONSE,
        TYPE_STREAM_START,
        TYPE_STREAM_DATA,
        TYPE_STREAM_END,
        TYPE_EFFECT_REQUEST,
        TYPE_EFFECT_RESPONSE,
        TYPE_OBSERVABLE_SUBSCRIBE,
        TYPE_OBSERVABLE_UNSUBSCRIBE,
        TYPE_OBSERVABLE_INVALIDATION,
        TYPE_OBSERVABLE_VALUE,
        TYPE_ERROR,
        TYPE_PING,
        TYPE_PONG,
    )

    // ── Error codes ──────────────────────────────────────────────────────

    const val ERROR_UNKNOWN_METHOD = "UNKNOWN_METHOD"
    /**
     * These codes fill RpcError.code, for example through RpcResponse.error.
     */
    const val ERROR_INVALID_PARAMS = "INVALID_PARAMS"
    const val ERROR_INTERNAL = "INTERNAL_ERROR"
    const val ERROR_TIMEOUT = "TIMEOUT"
    const val ERROR_UNAUTHORIZED = "UNAUTHORIZED"
    const val ERROR_EFFECT_UNHANDLED = "EFFECT_UNHANDLED"

    // ── JSON structural defensive limits ─────────────────────────────────
    const val MAX_JSON_NESTING_DEPTH = 64
    /**
     * All three limits are checked by validateJsonStructure on raw body bytes, before org.json
     * sees the text. String length is counted in UTF-8 bytes between quotes, and element count is
     * the number of commas outside strings.
     */
    const val MAX_JSON_STRING_LENGTH = 8_388_608
    const val MAX_JSON_ELEMENT_COUNT = 1_000_000

    // ── Inbound JSON parse-memory budget ─────────────────────────────────
    //
    // Process-wide number of inbound body bytes that may be buffered concurrently:
    // one sixteenth of the maximum heap, clamped to the range 8 MiB .. 256 MiB.
    @JvmField
    val MAX_CONCURRENT_PARSE_BYTES: Int =
        (Runtime.getRuntime().maxMemory() / 16L).coerceIn(8_388_608L, 268_435_456L).toInt()

    // Block until the permits for `bytes` (clamped to 1..MAX_CONCURRENT_PARSE_BYTES)
    // are available and return the permit count that must be passed to
    // releaseParseBudget(). On interruption the interrupt flag is restored and an
    // IOException is thrown.
    fun acquireParseBudget(bytes: Int): Int {
        // Clamping means a body larger than the whole budget takes every permit instead of waiting
        // forever, and a zero-length attachment still takes one permit.
        val requestedPermits = bytes.coerceIn(1, MAX_CONCURRENT_PARSE_BYTES)
        try {
            // The semaphore is fair, so waiters are served in arrival order, and a large request
            // at the head holds back smaller ones queued behind it.
            parseMemoryBudget.acquire(requestedPermits)
            return requestedPermits
        } catch (cause: InterruptedException) {
            Thread.currentThread().interrupt()
            throw IOException(
                "Interrupted while waiting for inbound parse-memory budget " +
                    "(requestedBytes=$bytes, permits=$requestedPermits, " +
                    "totalBudget=$MAX_CONCURRENT_PARSE_BYTES)",
                cause,
            )
        }
    }

    // Return exactly the permit count acquired by acquireParseBudget().
    fun releaseParseBudget(permits: Int) {
        // Semaphore.release adds permits without checking, so releasing a count other than the one
        // acquired changes the budget for the rest of the process.
        parseMemoryBudget.release(permits)
    }

    // Read exactly `length` JSON body bytes and parse them while holding the parse budget.
    fun readBoundedJsonBody(input: InputStream, length: Int): JSONObject {
        // The permits cover both the byte buffer and the parse. The finally returns them on EOF,
        // on a refused structure and on a JSON error alike.
        val reservedPermits = acquireParseBudget(length)
        return try {
            val bodyBytes = ByteArray(length)
            readFully(input, bodyBytes)
            parseValidatedJsonBody(bodyBytes)
        } finally {
            releaseParseBudget(reservedPermits)
        }
    }

    private val parseMemoryBudget = Semaphore(MAX_CONCURRENT_PARSE_BYTES, /* fair = */ true)
    /**
     * Shared by every caller in the process. incrementAndGet makes the first id req-1, then req-2,
     * and so on.
     */
    private val requestIdCounter = AtomicLong(0)

    fun nextRequestId(): String = "req-${requestIdCounter.incrementAndGet()}"

    /**
     * Wire envelope for an "effect request" — asking the peer to execute a side effect.
     */
    data class EffectRequest(
        val id: String,
        val effectType: String,
        val effectData: JSONObject,
        val isNotification: Boolean,
    ) {
        /**
         * effectData is embedded as the given JSONObject and does not pass through
         * encodeValueForJson.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_EFFECT_REQUEST)
            put("id", id)
            put("effectType", effectType)
            put("effectData", effectData)
            put("isNotification", isNotification)
        }
        companion object {
            /**
             * id and effectType are required. A missing effectData becomes a fresh empty object,
             * and a missing isNotification becomes false.
             */
            fun fromJson(json: JSONObject): EffectRequest = EffectRequest(
                id = json.getString("id"),
                effectType = json.getString("effectType"),
                effectData = json.optJSONObject("effectData") ?: JSONObject(),
                isNotification = json.optBoolean("isNotification", false),
            )
        }
    }

    data class EffectResponse(
        val id: String,
        val handled: Boolean,
        val result: Any? = null,
        val error: String? = null,
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_EFFECT_RESPONSE)
            put("id", id)
            put("handled", handled)
            // result is put as-is, without byte-array encoding. Null result or error keys are left
            // out of the message.
            if (result != null) put("result", result)
            if (error != null) put("error", error)
        }
        companion object {
            fun fromJson(json: JSONObject): EffectResponse = EffectResponse(
                id = json.getString("id"),
                handled = json.getBoolean("handled"),
                result = json.opt("result"),
                error = json.optString("error", null),
            )
        }
    }

    // ── Message parsing ──────────────────────────────────────────────────

    /**
     * Parse a wire message by its `type` discriminator. Throws
     * [IllegalArgumentException] for unknown wire-types.
     */
    @JvmOverloads
    fun parseMessage(json: JSONObject, attachments: List<ByteArray> = emptyList()): Any {
        // getString throws JSONException when type is absent. For example, {"type":"ping"} yields
        // the PingMessage object.
        return when (json.getString("type")) {
            // Only requests and responses receive the attachment list; every other type is parsed
            // from the JSON alone.
            TYPE_REQUEST -> RpcRequest.fromJson(json, attachments)
            TYPE_RESPONSE -> RpcResponse.fromJson(json, attachments)

            TYPE_EFFECT_REQUEST -> EffectRequest.fromJson(json)
            TYPE_EFFECT_RESPONSE -> EffectResponse.fromJson(json)

            TYPE_OBSERVABLE_SUBSCRIBE -> ObservableSubscribe.fromJson(json)
            TYPE_OBSERVABLE_INVALIDATION -> ObservableInvalidation.fromJson(json)
            TYPE_OBSERVABLE_VALUE -> ObservableValue.fromJson(json)
            TYPE_PING -> PingMessage
            // stream_start, stream_data, stream_end, observable_unsubscribe and error have no
            // branch here and reach the else case.
            TYPE_PONG -> PongMessage

            // Typed gossip protocol messages (parsed by type discriminator)
            "peer_announce" -> GossipProtocol.PeerAnnouncement.fromJson(json)
            "service_announce" -> GossipProtocol.ServiceAnnouncement.fromJson(json)
            "service_withdraw" -> GossipProtocol.ServiceWithdrawal.fromJson(json)
            "service_query" -> GossipProtocol.ServiceQuery.fromJson(json)
            "service_query_response" -> GossipProtocol.ServiceQueryResponse.fromJson(json)
            "peer_exchange" -> GossipProtocol.PeerExchange.fromJson(json)

            // Relay wire protocol
            "relay_announce" -> RelayProtocol.RelayAnnouncement.fromJson(json)
            "relay_withdraw" -> RelayProtocol.RelayWithdrawal.fromJson(json)

            // Routing
            "tld_resolver_announce" -> GossipProtocol.TldResolverAnnouncement.fromJson(json)

            "link_state_advertisement" -> LinkStateAdvertisement.fromJson(json)

            else -> throw IllegalArgumentException("Unknown message type: ${json.getString("type")}")
        }
    }

    // ── Value encoding/decoding for params and results ───────────────────

    private const val BYTE_ARRAY_TYPE_KEY = "__type"
    /**
     * A byte array appears in JSON as {"__type":"bytes","__value":<base64>} inline, or as
     * {"__type":"binary_ref","__index":n}, which points into the frame's attachment list.
     */
    private const val BYTE_ARRAY_VALUE_KEY = "__value"
    private const val BYTE_ARRAY_TYPE_MARKER = "bytes"
    private const val BINARY_REF_TYPE_MARKER = "binary_ref"
    private const val BINARY_REF_INDEX_KEY = "__index"

    /**
     * Every param shares one attachments list, so binary_ref indices keep counting across params
     * in order.
     */
    private fun encodeParamsForJson(params: Map<String, Any?>, attachments: MutableList<ByteArray>? = null): JSONObject {
        val json = JSONObject()
        for ((key, value) in params) {
            json.put(key, encodeValueForJson(value, attachments))
        }
        return json
    }

    /**
     * Keys are copied as-is, and each value goes through decodeValueFromJson with the frame's
     * attachments.
     */
    private fun decodeParamsFromJson(paramsObj: JSONObject, attachments: List<ByteArray>): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>()
        for (key in paramsObj.keys()) {
            result[key] = decodeValueFromJson(paramsObj.opt(key), attachments)
        }
        return result
    }

    private fun encodeResultForJson(result: Any?, attachments: MutableList<ByteArray>? = null): Any? {
        return encodeValueForJson(result, attachments)
    }

    private fun decodeResultFromJson(result: Any?, attachments: List<ByteArray>): Any? {
        return decodeValueFromJson(result, attachments)
    }

    /**
     * Converts values recursively into org.json-ready form. A null attachments list inlines bytes
     * as base64, and a non-null one moves bytes out as numbered refs. Values of other types, lists
     * included, are returned unchanged.
     */
    @JvmOverloads
    fun encodeValueForJson(value: Any?, attachments: MutableList<ByteArray>? = null): Any? {
        return when (value) {
            null -> null
            // Bytecode-dispatch marker. It must be intercepted at the stream-write
            // site; reaching this branch means that interception was missed.
            is StreamingBytecodeResponse ->
                error(
                    "StreamingBytecodeResponse for implementation '${value.implClassName}' " +
                    "(requestId='${value.requestId}', ${value.jarBytes.size} JAR bytes) reached " +
                    "RpcResponse.toJson()/encodeValueForJson. This marker MUST be " +
                    "intercepted by the stream-write site (TcpServer.handleConnection " +
                    "or Libp2pHostFactory.writeStreamingBytecodeMessage) and streamed " +
                    "via writeStreamingBytecodeResponse — it must never be JSON-serialized " +
                    "through the generic envelope path, which would silently corrupt the " +
                    "bytecode response."
                )
            is ByteArray -> {
                if (attachments != null) {
                    // The index is read before add, so it equals the array's position. Two byte
                    // params give refs 0 and 1 and a two-element attachment list.
                    val idx = attachments.size
                    attachments.add(value)
                    JSONObject().apply {
                        put(BYTE_ARRAY_TYPE_KEY, BINARY_REF_TYPE_MARKER)
                        put(BINARY_REF_INDEX_KEY, idx)
                    }
                } else {
                    // With no attachment list the bytes are inlined, which makes the JSON body
                    // about four thirds the size of the data.
                    JSONObject().apply {
                        put(BYTE_ARRAY_TYPE_KEY, BYTE_ARRAY_TYPE_MARKER)
                        put(BYTE_ARRAY_VALUE_KEY, Base64.getEncoder().encodeToString(value))
                    }
                }
            }
            // Maps are encoded as JSON objects with stringified keys.
            is Map<*, *> -> {
                // Keys go through toString, so a map key 1 becomes "1". Nested values are encoded
                // with the same attachment list.
                val json = JSONObject()
                for ((k, v) in value) {
                    json.put(k.toString(), encodeValueForJson(v, attachments))
                }
                json
            }
            // InputStreams are read fully as UTF-8 text.
            is InputStream -> value.bufferedReader().use { it.readText() }
            else -> value
        }
    }

    /**
     * Reverses encodeValueForJson. The two marker checks must come before the generic JSONObject
     * branch, or marker objects would decode as maps with __type keys.
     */
    @JvmOverloads
    fun decodeValueFromJson(value: Any?, attachments: List<ByteArray>? = null): Any? {
        return when {
            // JSONObject.NULL, which org.json uses for a JSON null, is mapped to Kotlin null.
            value == null || value == JSONObject.NULL -> null
            value is JSONObject && value.optString(BYTE_ARRAY_TYPE_KEY) == BINARY_REF_TYPE_MARKER -> {
                val idx = value.getInt(BINARY_REF_INDEX_KEY)
                // A missing __index throws from getInt. An index past the end, or a null
                // attachment list, throws IOException; for example, index 2 with 2 attachments
                // fails.
                attachments?.getOrNull(idx)
                    ?: throw IOException("Binary attachment index $idx out of range (${attachments?.size ?: 0} attachments)")
            }
            value is JSONObject && value.optString(BYTE_ARRAY_TYPE_KEY) == BYTE_ARRAY_TYPE_MARKER -> {
                Base64.getDecoder().decode(value.getString(BYTE_ARRAY_VALUE_KEY))
            }
            value is JSONObject -> {
                val map = mutableMapOf<String, Any?>()
                for (key in value.keys()) {
                    map[key] = decodeValueFromJson(value.opt(key), attachments)
                }
                map
            }
            // JSON arrays decode to Kotlin lists, element by element, with the same attachments.
            value is JSONArray -> (0 until value.length()).map { decodeValueFromJson(value.opt(it), attachments) }
            else -> value
        }
    }

    // ── Message encoding/decoding ────────────────────────────────────────

    /**
     * A decoded wire message frame: the main JSON object plus any binary attachments.
     */
    data class MessageFrame(val json: JSONObject, val attachments: List<ByteArray>)

    @JvmOverloads
    fun encodeMessage(json: JSONObject, attachments: List<ByteArray> = emptyList()): ByteArray {
        val jsonStr = json.toString()
        /**
         * The prefix counts UTF-8 bytes, not characters: the body "é" has length 2.
         */
        val jsonBytes = jsonStr.toByteArray(Charsets.UTF_8)

        if (attachments.isEmpty()) {
            // No attachments: length-prefixed JSON only
            val buf = ByteBuffer.allocate(4 + jsonBytes.size)
            // ByteBuffer is big-endian by default, which is the byte order the readers expect.
            buf.putInt(jsonBytes.size)
            buf.put(jsonBytes)
            return buf.array()
        }

        // Framing with attachments:
        // [4 bytes JSON length] [JSON bytes] [4 bytes attachment count]
        // [4 bytes att0 length] [att0 bytes] ...
        var totalSize = 4 + jsonBytes.size + 4
        /**
         * Example: a 10-byte JSON with one 3-byte attachment needs 4+10+4+(4+3)=25 bytes.
         * readMessageFrameFromStream expects this count section only when the JSON has a
         * binary_ref marker, which toJson(attachments) adds for each array it appends.
         */
        for (att in attachments) {
            totalSize += 4 + att.size
        }
        val buf = ByteBuffer.allocate(totalSize)
        buf.putInt(jsonBytes.size)
        buf.put(jsonBytes)
        buf.putInt(attachments.size)
        for (att in attachments) {
            buf.putInt(att.size)
            buf.put(att)
        }
        return buf.array()
    }

    @JvmOverloads
    fun writeMessage(output: OutputStream, json: JSONObject, attachments: List<ByteArray> = emptyList()) {
        val frame = encodeMessage(json, attachments)
        // The whole frame goes out in one write and is flushed, so no half-written prefix is left
        // buffered.
        output.write(frame)
        output.flush()
    }

    /**
     * Reads only the JSON section: the attachment section is never consumed, and the frame's
     * attachment list is always empty. JSON syntax errors are rethrown as IOException.
     */
    fun readMessageFrame(input: InputStream): MessageFrame {
        // Read first 4 bytes (JSON length)
        val lengthBytes = ByteArray(4)
        readFully(input, lengthBytes)
        // Four bytes with the high bit set give a negative int, which the check below rejects.
        val jsonLength = ByteBuffer.wrap(lengthBytes).int

        // Zero, negative or oversized lengths are refused before any buffer is allocated or budget
        // reserved.
        if (jsonLength <= 0 || jsonLength > MAX_RPC_FRAME_BODY_BYTES) {
            throw IOException("Invalid message length: $jsonLength")
        }

        val permits = acquireParseBudget(jsonLength)
        try {
            val jsonBytes = ByteArray(jsonLength)
            readFully(input, jsonBytes)
            // The byte scan runs before decoding to a String, so refused bodies are never turned
            // into text or parsed.
            validateJsonStructure(jsonBytes)

            val jsonStr = String(jsonBytes, Charsets.UTF_8)
            val json = try {
                JSONObject(jsonStr)
            } catch (e: JSONException) {
                throw IOException("Invalid message format: failed to parse JSON body", e)
            }

            return MessageFrame(json, emptyList())
        } finally {
            releaseParseBudget(permits)
        }
    }

    /**
     * Reads a full frame, attachments included. The attachment section is read only when the JSON
     * holds a binary_ref marker, so a frame whose JSON has no ref but is followed by attachments
     * leaves those bytes on the stream.
     */
    fun readMessageFrameFromStream(input: InputStream): MessageFrame {
        // Attachments follow the JSON body only when it contains binary refs.
        val json = readJsonFrame(input)

        if (!jsonContainsBinaryRefs(json)) return MessageFrame(json, emptyList())

        val countBytes = ByteArray(4)
        readFully(input, countBytes)
        val numAttachments = ByteBuffer.wrap(countBytes).int

        // At most 1000 attachments; a negative count from a high-bit prefix is refused too.
        if (numAttachments < 0 || numAttachments > 1000) {
            throw IOException("Invalid attachment count: $numAttachments")
        }

        val attachments = ArrayList<ByteArray>(numAttachments)
        repeat(numAttachments) {
            val attLenBytes = ByteArray(4)
            readFully(input, attLenBytes)
            val attLength = ByteBuffer.wrap(attLenBytes).int
            // Each attachment may be 0 to 100,000,000 bytes. The permits request for it is clamped
            // to MAX_CONCURRENT_PARSE_BYTES.
            if (attLength < 0 || attLength > 100_000_000) {
                throw IOException("Invalid attachment length: $attLength")
            }
            // Permits are held only while one attachment is read and are returned right after.
            // They limit concurrent reading, not the arrays kept in the returned frame.
            val attachmentPermits = acquireParseBudget(attLength)
            try {
                attachments.add(ByteArray(attLength).also { readFully(input, it) })
            } finally {
                releaseParseBudget(attachmentPermits)
            }
        }

        return MessageFrame(json, attachments)
    }

    /**
     * Detect whether a JSON message contains binary reference objects
     * ("__type": "binary_ref") anywhere in its tree.
     */
    internal fun jsonContainsBinaryRefs(json: JSONObject): Boolean {
        // Stops at the first marker found. On the read path, recursion depth is already bounded by
        // the nesting limit.
        for (key in json.keys()) {
            val value = json.opt(key)
            if (value is JSONObject && value.optString(BYTE_ARRAY_TYPE_KEY) == BINARY_REF_TYPE_MARKER) return true
            if (value is JSONObject && jsonContainsBinaryRefs(value)) return true
            if (value is JSONArray && arrayContainsBinaryRefs(value)) return true
        }
        return false
    }

    /**
     * Array counterpart of jsonContainsBinaryRefs, recursing the same way.
     */
    private fun arrayContainsBinaryRefs(array: JSONArray): Boolean {
        for (index in 0 until array.length()) {
            val value = array.opt(index)
            if (value is JSONObject && value.optString(BYTE_ARRAY_TYPE_KEY) == BINARY_REF_TYPE_MARKER) return true
            if (value is JSONObject && jsonContainsBinaryRefs(value)) return true
            if (value is JSONArray && arrayContainsBinaryRefs(value)) return true
        }
        return false
    }

    /**
     * Read a single JSON message from the stream.
     * Returns just the JSON object; binary refs are replaced with base64 bytes inline.
     */
    fun readMessage(input: InputStream): JSONObject {
        // Callers get plain JSON: refs are rewritten to inline base64 markers, which
        // decodeValueFromJson later turns into byte arrays with no attachment list.
        val frame = readMessageFrameFromStream(input)
        if (frame.attachments.isNotEmpty()) {
            resolveBinaryRefsToBase64(frame.json, frame.attachments)
        }
        return frame.json
    }

    /**
     * Replace binary_ref objects in a JSON tree with base64-encoded bytes,
     * including those inside nested objects and arrays.
     */
    fun resolveBinaryRefsToBase64(json: JSONObject, attachments: List<ByteArray>) {
        // The key set is copied first because put replaces values in this same object during the
        // loop.
        for (key in json.keys().asSequence().toList()) {
            val value = json.opt(key)
            if (value is JSONObject && value.optString(BYTE_ARRAY_TYPE_KEY) == BINARY_REF_TYPE_MARKER) {
                val idx = value.getInt(BINARY_REF_INDEX_KEY)
                // A ref whose index has no attachment is left unchanged, so decodeValueFromJson
                // will throw on it later.
                val data = attachments.getOrNull(idx) ?: continue
                json.put(key, JSONObject().apply {
                    put(BYTE_ARRAY_TYPE_KEY, BYTE_ARRAY_TYPE_MARKER)
                    put(BYTE_ARRAY_VALUE_KEY, Base64.getEncoder().encodeToString(data))
                })
            } else if (value is JSONObject) {
                resolveBinaryRefsToBase64(value, attachments)
            } else if (value is JSONArray) {
                resolveBinaryRefsInArray(value, attachments)
            }
        }
    }

    private fun resolveBinaryRefsInArray(array: JSONArray, attachments: List<ByteArray>) {
        for (index in 0 until array.length()) {
            val value = array.opt(index)
            if (value is JSONObject && value.optString(BYTE_ARRAY_TYPE_KEY) == BINARY_REF_TYPE_MARKER) {
                val attachmentIndex = value.getInt(BINARY_REF_INDEX_KEY)
                val data = attachments.getOrNull(attachmentIndex) ?: continue
                // Replaces the element in place, keeping the array's positions.
                array.put(index, JSONObject().apply {
                    put(BYTE_ARRAY_TYPE_KEY, BYTE_ARRAY_TYPE_MARKER)
                    put(BYTE_ARRAY_VALUE_KEY, Base64.getEncoder().encodeToString(data))
                })
            } else if (value is JSONObject) {
                resolveBinaryRefsToBase64(value, attachments)
            } else if (value is JSONArray) {
                resolveBinaryRefsInArray(value, attachments)
            }
        }
    }

    /**
     * Same length check as readMessageFrame. Parsing is then delegated to readBoundedJsonBody,
     * where a JSONException reaches the caller unwrapped.
     */
    @Throws(IOException::class)
    private fun readJsonFrame(input: InputStream): JSONObject {
        val lengthBytes = ByteArray(4)
        readFully(input, lengthBytes)
        val length = ByteBuffer.wrap(lengthBytes).int

        if (length <= 0 || length > MAX_RPC_FRAME_BODY_BYTES) {
            throw IOException("Invalid message length: $length")
        }

        return readBoundedJsonBody(input, length)
    }

    fun parseValidatedJsonBody(bodyBytes: ByteArray): JSONObject {
        // The structural scan runs first, so the org.json parser only sees bodies within the
        // depth, string and comma limits.
        validateJsonStructure(bodyBytes)
        return JSONObject(String(bodyBytes, Charsets.UTF_8))
    }

    /** Single-pass structural scan over the raw UTF-8 body bytes. */
    private fun validateJsonStructure(bytes: ByteArray) {
        // The scan tracks whether it is inside a string, whether the previous byte was a
        // backslash, where the current string started, the bracket depth and the comma count. It
        // never builds a tree.
        var depth = 0
        var inString = false
        var escape = false
        var stringStart = -1
        var elementCount = 0

        for (i in bytes.indices) {
            // Bytes of multi-byte UTF-8 characters are all 0x80 or above, so they never match the
            // ASCII quote, backslash, bracket or comma tested here.
            val b = bytes[i].toInt() and 0xFF

            if (inString) {
                if (escape) {
                    // The byte after a backslash is skipped, so an escaped \" does not end the
                    // string.
                    escape = false
                    continue
                }
                when (b) {
                    '\\'.code -> escape = true
                    '"'.code -> {
                        // End of string — check JSON string length (content bytes).
                        val stringLen = i - stringStart - 1
                        // In {"a":"xyz"} the opening quote of xyz is at 5 and the closing one at
                        // 9, so the length is 9-5-1=3. Escape sequences count as their raw bytes.
                        if (stringLen > MAX_JSON_STRING_LENGTH) {
                            throw IOException("Refused JSON message: string field length $stringLen exceeds MAX_JSON_STRING_LENGTH=$MAX_JSON_STRING_LENGTH bytes")
                        }
                        inString = false
                    }
                }
                continue
            }

            when (b) {
                '{'.code, '['.code -> {
                    // Objects and arrays share one counter, so 65 nested opening brackets of
                    // either kind are refused.
                    depth++
                    if (depth > MAX_JSON_NESTING_DEPTH) {
                        throw IOException("Refused JSON message: nesting depth $depth exceeds MAX_JSON_NESTING_DEPTH=$MAX_JSON_NESTING_DEPTH")
                    }
                }
                '}'.code, ']'.code -> if (depth > 0) depth--
                '"'.code -> { inString = true; stringStart = i }
                ','.code -> {
                    // Only commas outside strings count: an array of 1,000,002 numbers has
                    // 1,000,001 commas and is refused.
                    elementCount++
                    if (elementCount > MAX_JSON_ELEMENT_COUNT) {
                        throw IOException("Refused JSON message: element count $elementCount exceeds MAX_JSON_ELEMENT_COUNT=$MAX_JSON_ELEMENT_COUNT")
                    }
                }
            }
        }

        // Check unclosed string at end (incomplete/malformed).
        if (inString) {
            // An unclosed string still counts up to the end of the body; the JSON parser reports
            // the syntax error afterwards.
            val unterminatedLen = bytes.size - stringStart - 1
            if (unterminatedLen > MAX_JSON_STRING_LENGTH) {
                throw IOException("Refused JSON message: unterminated string field length $unterminatedLen exceeds MAX_JSON_STRING_LENGTH=$MAX_JSON_STRING_LENGTH bytes")
            }
        }
    }

    /**
     * Fill [bytes] completely from [input].
     * Throws when the peer closes mid-message.
     */
    private fun readFully(input: InputStream, bytes: ByteArray) {
        var total = 0
        while (total < bytes.size) {
            // A read may return fewer bytes than asked, so the loop continues until the array is
            // full. A zero-length array returns without reading.
            val read = input.read(bytes, total, bytes.size - total)
            if (read == -1) {
                throw EOFException(
                    "Stream closed while reading message data (read $total of ${bytes.size} bytes)",
                )
            }
            total += read
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    // Message Types
    // ══════════════════════════════════════════════════════════════════════

    data class RpcRequest(
        val id: String,
        val method: String,
        val params: Map<String, Any?> = emptyMap(),
        val metadata: Map<String, String> = emptyMap(),
    ) {
        @JvmOverloads
        fun toJson(attachments: MutableList<ByteArray>? = null): JSONObject = JSONObject().apply {
            put("type", TYPE_REQUEST)
            put("id", id)
            put("method", method)
            // Params go through encodeParamsForJson, so byte arrays become refs when attachments
            // is non-null and inline base64 otherwise.
            put("params", encodeParamsForJson(params, attachments))
            // Metadata is written even when empty, which RpcResponse.toJson does not do.
            put("metadata", JSONObject(metadata))
        }

        companion object {
            /**
             * id and method are required. A missing params object gives an empty map, and the
             * attachments resolve binary_ref markers in params.
             */
            @JvmOverloads
            fun fromJson(json: JSONObject, attachments: List<ByteArray> = emptyList()): RpcRequest = RpcRequest(
                id = json.getString("id"),
                method = json.getString("method"),
                params = json.optJSONObject("params")?.let { decodeParamsFromJson(it, attachments) } ?: mutableMapOf(),
                metadata = parseMetadataMap(json),
            )
        }
    }

    data class RpcResponse @JvmOverloads constructor(
        val id: String,
        val result: Any? = null,
        val error: RpcError? = null,
        val metadata: Map<String, String> = emptyMap(),
    ) {
        @JvmOverloads
        fun toJson(attachments: MutableList<ByteArray>? = null): JSONObject = JSONObject().apply {
            put("type", TYPE_RESPONSE)
            put("id", id)
            if (error != null) {
                put("error", error.toJson())
            } else {
                // org.json drops a key put with null, so JSONObject.NULL keeps "result" present
                // when a call returns nothing.
                put("result", encodeResultForJson(result, attachments) ?: JSONObject.NULL)
            }
            // Metadata is written only when non-empty; parseMetadataMap gives back an empty map
            // when it is missing.
            if (metadata.isNotEmpty()) {
                put("metadata", JSONObject(metadata))
            }
        }

        companion object {
            @JvmOverloads
            fun fromJson(json: JSONObject, attachments: List<ByteArray> = emptyList()): RpcResponse {
                val error = json.optJSONObject("error")?.let { RpcError.fromJson(it) }
                return RpcResponse(
                    id = json.getString("id"),
                    result = if (error == null) decodeResultFromJson(json.opt("result"), attachments) else null,
                    error = error,
                    metadata = parseMetadataMap(json),
                )
            }

            /**
             * Like fromJson, but the result stays as raw org.json values, with markers,
             * JSONObjects and JSONArrays undecoded.
             */
            fun fromJsonRaw(json: JSONObject): RpcResponse {
                val error = json.optJSONObject("error")?.let { RpcError.fromJson(it) }
                return RpcResponse(
                    id = json.getString("id"),
                    result = if (error == null) json.opt("result") else null,
                    error = error,
                    metadata = parseMetadataMap(json),
                )
            }

            fun success(id: String, result: Any?): RpcResponse = RpcResponse(id = id, result = result)

            /**
             * The resulting response has no result, and its toJson writes only the error object.
             */
            fun error(requestId: String, errorCode: String, errorMessage: String): RpcResponse =
                RpcResponse(id = requestId, error = RpcError(code = errorCode, message = errorMessage))
        }
    }

    data class RpcError(
        val code: String,
        val message: String,
        val data: Any? = null,
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("code", code)
            put("message", message)
            // data is put as-is and left out when null.
            if (data != null) put("data", data)
        }

        companion object {
            /**
             * Only code is required; message and data are optional.
             */
            fun fromJson(json: JSONObject): RpcError = RpcError(
                code = json.getString("code"),
                message = json.optString("message", ""),
                data = json.opt("data"),
            )
        }
    }

    /**
     * Server-pushed observable subscribe: client opts in to an observable's
     * broadcast channel.
     */
    data class ObservableSubscribe(val id: String, val observableId: String) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_OBSERVABLE_SUBSCRIBE)
            put("id", id)
            put("observableId", observableId)
        }
        companion object {
            /**
             * Both fields are required and throw from getString when absent.
             */
            fun fromJson(json: JSONObject): ObservableSubscribe = ObservableSubscribe(
                id = json.getString("id"),
                observableId = json.getString("observableId"),
            )
        }
    }

    /**
     * Server-pushed invalidation signal.
     */
    data class ObservableInvalidation(val observableId: String, val timestamp: Long) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_OBSERVABLE_INVALIDATION)
            put("observableId", observableId)
            put("timestamp", timestamp)
        }
        companion object {
            /**
             * A missing timestamp is replaced with the receiver's clock at parse time.
             */
            fun fromJson(json: JSONObject): ObservableInvalidation = ObservableInvalidation(
                observableId = json.getString("observableId"),
                timestamp = json.optLong("timestamp", System.currentTimeMillis()),
            )
        }
    }

    /**
     * Server-pushed observable value broadcast.
     */
    data class ObservableValue(val observableId: String, val value: Any?, val timestamp: Long) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_OBSERVABLE_VALUE)
            put("observableId", observableId)
            // JSONObject.NULL keeps the "value" key present for null values, since org.json would
            // drop it on null.
            put("value", value ?: JSONObject.NULL)
            put("timestamp", timestamp)
        }
        companion object {
            fun fromJson(json: JSONObject): ObservableValue = ObservableValue(
                observableId = json.getString("observableId"),
                value = json.opt("value"),
                timestamp = json.optLong("timestamp", System.currentTimeMillis()),
            )
        }
    }

    /**
     * Carries no fields; parseMessage returns this same object for every ping.
     */
    object PingMessage {
        fun toJson(): JSONObject = JSONObject().apply { put("type", TYPE_PING) }
    }

    /**
     * Carries no fields; parseMessage returns this same object for every pong.
     */
    object PongMessage {
        fun toJson(): JSONObject = JSONObject().apply { put("type", TYPE_PONG) }
    }
}
