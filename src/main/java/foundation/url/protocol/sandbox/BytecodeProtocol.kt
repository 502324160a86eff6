package foundation.url.protocol.sandbox

import java.security.MessageDigest
import java.util.Base64

import org.json.JSONObject

/**
 * Protocol for the bytecode transfer mechanism (`__bytecode_request`/`__bytecode_response`).
 * Provides serialization for bytecode request/response with optional digest-based caching.
 *
 * When a [BytecodeRequest.cachedDigest] matches the server's current digest,
 * the server responds with [BytecodeFetchResult.NotModified] (no JAR payload),
 * saving bandwidth on repeated fetches.
 */
object BytecodeProtocol {

    /** Method name of a bytecode request. */
    const val METHOD_BYTECODE_REQUEST = "__bytecode_request"

    /** Method name of a bytecode response. */
    const val METHOD_BYTECODE_RESPONSE = "__bytecode_response"

    /**
     * Request metadata key naming the bytecode response format the consumer accepts.
     * See [BYTECODE_RESPONSE_FORMAT_STREAMED].
     */
    const val METADATA_KEY_BYTECODE_RESPONSE_FORMAT = "bytecodeResponseFormat"

    /**
     * Value for the [METADATA_KEY_BYTECODE_RESPONSE_FORMAT] metadata key requesting a
     * streamed bytecode response.
     */
    const val BYTECODE_RESPONSE_FORMAT_STREAMED = "streamed"

    /**
     * Computes a SHA-256 digest string on the given bytes.
     *
     * @param jarBytes the raw bytes to digest
     * @return digest in the format "sha256:<hex>"
     */
    fun computeDigest(jarBytes: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        val hash = md.digest(jarBytes)
        // The hex is lowercase and two digits per byte, for example byte 0x0A gives "0a", so a
        // SHA-256 digest is always "sha256:" plus 64 characters. Cache matching compares the whole
        // string, so this format must stay the same on both sides.
        return "sha256:${hash.joinToString("") { "%02x".format(it) }}"
    }

    /**
     * Creates an unconditional bytecode request JSON string.
     *
     * @param serviceIdentifier the service URL identifier
     * @param interfaceClassName optional interface class name
     * @return JSON string for the request
     */
    fun createRequest(
        serviceIdentifier: String,
        interfaceClassName: String? = null
    ): String {
        return createRequest(serviceIdentifier, interfaceClassName, null)
    }

    /**
     * Creates a bytecode request JSON string.
     *
     * @param serviceIdentifier the service URL identifier
     * @param interfaceClassName optional interface class name
     * @param cachedDigest if non-null, the server should respond with a not-modified response if the
     *   implementation JAR digest matches this value
     * @return JSON string for the request
     */
    fun createRequest(
        serviceIdentifier: String,
        interfaceClassName: String?,
        cachedDigest: String?
    ): String {
        return JSONObject().apply {
            put("serviceIdentifier", serviceIdentifier)
            // Null optional fields are left out entirely instead of written as JSON null, so
            // parseRequest sees them as absent.
            interfaceClassName?.let { put("interfaceClassName", it) }
            cachedDigest?.let { put("cachedDigest", it) }
        }.toString()
    }

    /**
     * Parses a bytecode request from JSON.
     *
     * @param json JSON string containing the request
     * @return parsed BytecodeRequest
     */
    fun parseRequest(json: String): BytecodeRequest {
        val obj = JSONObject(json)
        return BytecodeRequest(
            serviceIdentifier = obj.getString("serviceIdentifier"),
            interfaceClassName = obj.optString("interfaceClassName", null),
            cachedDigest = obj.optString("cachedDigest", null)
        )
    }

    /**
     * Creates a success response for binary transports (e.g., IPC/Parcel).
     *
     * JAR bytes are passed as raw ByteArray, no Base64 encoding needed.
     *
     * @param jarBytes the JAR bytes
     * @param implClassName the fully qualified name of the implementation class
     * @param stdlibJarBytes optional stdlib JAR bytes, included in the response when non-null
     */
    fun createBinaryResponse(jarBytes: ByteArray, implClassName: String, stdlibJarBytes: ByteArray? = null): Map<String, Any> {
        return buildMap {
            put("success", true)
            // The array is stored by reference, so later changes by the caller show up in the map.
            put("jarBytes", jarBytes)
            put("implClassName", implClassName)
            // The key is omitted when null instead of holding null, because the map's value type
            // is non-nullable Any.
            if (stdlibJarBytes != null) {
                put("stdlibJarBytes", stdlibJarBytes)
            }
        }
    }

    /**
     * Creates a success response for the bytecode request (Base64 encoded for JSON transport).
     *
     * @param jarBytes the JAR bytes to transfer
     * @param implClassName the fully qualified name of the implementation class
     * @return JSON string for the response
     */
    fun createResponse(jarBytes: ByteArray, implClassName: String): String {
        val base64 = Base64.getEncoder().encodeToString(jarBytes)
        return createResponseFromBase64(base64, implClassName)
    }

    /**
     * Creates a success response; the stdlib argument is ignored.
     *
     * @param jarBytes the JAR bytes to transfer
     * @param implClassName the fully qualified name of the implementation class
     * @param stdlibJarBytes ignored
     * @return JSON string for the response
     */
    @Deprecated(
        message = "Remote services must not supply stdlib bytes. Call createResponse(jarBytes, implClassName) instead \u2014 any stdlibJarBytes argument is dropped before serialization. See ServiceHandler.getStdlibJar's deprecation notice for rationale.",
        replaceWith = ReplaceWith("createResponse(jarBytes, implClassName)")
    )
    fun createResponse(jarBytes: ByteArray, implClassName: String, stdlibJarBytes: ByteArray?): String {
        // The stdlib argument is dropped on purpose so the JSON never carries stdlibJarBytes.
        return createResponse(jarBytes, implClassName)
    }

    /**
     * Creates a success response from pre-encoded Base64 JAR data.
     *
     * @param jarBase64 the Base64-encoded JAR bytes
     * @param implClassName the fully qualified name of the implementation class
     * @return JSON string for the response
     */
    fun createResponseFromBase64(jarBase64: String, implClassName: String): String {
        return JSONObject().apply {
            put("success", true)
            put("jarBytes", jarBase64)
            put("implClassName", implClassName)
        }.toString()
    }

    /**
     * Creates a success response from pre-encoded Base64 JAR data; the stdlib argument is ignored.
     *
     * @param jarBase64 the Base64-encoded JAR bytes
     * @param implClassName the fully qualified name of the implementation class
     * @param stdlibJarBase64 ignored
     * @return JSON string for the response
     */
    @Deprecated(
        message = "Remote services must not supply stdlib bytes. Call createResponseFromBase64(jarBase64, implClassName) instead \u2014 any stdlibJarBase64 argument is dropped before serialization. See ServiceHandler.getStdlibJar's deprecation notice for rationale.",
        replaceWith = ReplaceWith("createResponseFromBase64(jarBase64, implClassName)")
    )
    fun createResponseFromBase64(jarBase64: String, implClassName: String, stdlibJarBase64: String?): String {
        // The stdlib argument is dropped on purpose, as in the ByteArray overload.
        return createResponseFromBase64(jarBase64, implClassName)
    }

    /**
     * Creates an error response.
     *
     * @param errorMessage the error message
     * @return JSON string for the response
     */
    fun createErrorResponse(errorMessage: String): String {
        return JSONObject().apply {
            put("success", false)
            put("error", errorMessage)
        }.toString()
    }

    /**
     * Creates a not-modified (304) response indicating the cached digest matches the server.
     *
     * @param digest the digest the server has (same as requested)
     * @return JSON string for the response
     */
    fun createNotModifiedResponse(digest: String): String {
        // This response carries no jarBytes. Only parseConditionalResponse accepts it;
        // parseResponse throws on it.
        return JSONObject().apply {
            put("success", true)
            put("notModified", true)
            put("digest", digest)
        }.toString()
    }

    /**
     * Creates a binary error response for binary transports.
     *
     * @param errorMessage the error message
     * @return Map for the error response
     */
    fun createBinaryErrorResponse(errorMessage: String): Map<String, Any> {
        return mapOf(
            "success" to false,
            "error" to errorMessage
        )
    }

    /**
     * Unified response parsing for binary transports.
     *
     * Handles both response formats by inspecting the actual return type:
     * - `Map` → binary transport: raw `ByteArray` jarBytes
     * - `String` → legacy path: Base64-encoded jarBytes, parsed as JSON via `parseResponse(json)`
     *
     * @param result the result from sendMessage, either a Map or String
     * @return parsed BytecodeResponse
     * @throws SandboxException if the response indicates an error or has an unexpected type
     */
    fun parseResponseFromResult(result: Any?): BytecodeResponse {
        return when (result) {
            is Map<*, *> -> {
                // A missing or non-Boolean "success" is treated as failure, so a malformed map
                // reports "Unknown error" instead of a missing-field message.
                val success = result["success"] as? Boolean ?: false
                if (!success) {
                    throw SandboxException("Bytecode request failed: ${result["error"]?.toString() ?: "Unknown error"}")
                }
                // Only a raw ByteArray is accepted here; a Base64 string under this key in a Map
                // fails instead of being decoded.
                val jarBytes = result["jarBytes"] as? ByteArray
                    ?: throw SandboxException("Bytecode response missing 'jarBytes' ByteArray")
                // toString accepts any non-null value, so a non-String class name passes through
                // as its string form.
                val implClassName = result["implClassName"]?.toString()
                    ?: throw SandboxException("Bytecode response missing 'implClassName'")
                // The Map branch never reads "notModified", so a binary not-modified reply fails
                // on the missing jarBytes instead.
                BytecodeResponse(
                    jarBytes = jarBytes,
                    implClassName = implClassName
                )
            }
            is String -> parseResponse(result)
            else -> throw SandboxException("Unexpected bytecode response type: ${result?.let { it::class.java.name }}. Expected Map (binary format) or String (legacy JSON format).")
        }
    }

    /**
     * Parses a bytecode response from JSON for call sites that sent an unconditional request.
     *
     * A not-modified response arriving here is reported as an error; call sites that sent a
     * [BytecodeRequest.cachedDigest] must use [parseConditionalResponse].
     *
     * @param json JSON string containing the response
     * @return parsed BytecodeResponse
     * @throws SandboxException if the response indicates an error or is a not-modified response
     */
    fun parseResponse(json: String): BytecodeResponse {
        // Delegating keeps one parser; only the not-modified case is rejected, because this caller
        // has no cached copy to reuse.
        return when (val result = parseConditionalResponse(json)) {
            is BytecodeFetchResult.Downloaded -> result.response
            is BytecodeFetchResult.NotModified -> throw SandboxException(
                "Bytecode request returned a not-modified response (digest ${result.digest}), " +
                    "but this call site sent an unconditional request and holds no cached copy to " +
                    "fall back on. A server must only send not-modified in reply to a request " +
                    "carrying a cachedDigest; conditional call sites must parse with " +
                    "parseConditionalResponse instead of parseResponse."
            )
        }
    }

    /**
     * Parses a bytecode response from JSON, handling both fresh responses and not-modified (304).
     *
     * @param json JSON string containing the response
     * @return [BytecodeFetchResult.NotModified] if the cached digest still matches the server's,
     *         [BytecodeFetchResult.Downloaded] otherwise
     * @throws SandboxException if the response indicates an error
     */
    fun parseConditionalResponse(json: String): BytecodeFetchResult {
        val obj = JSONObject(json)

        // getBoolean throws if "success" is missing, unlike the Map branch of
        // parseResponseFromResult, which treats a missing or non-Boolean flag as failure.
        if (!obj.getBoolean("success")) {
            val error = obj.optString("error", "Unknown error")
            throw SandboxException("Bytecode request failed: $error")
        }

        // The notModified check must come after the success check, because an error response never
        // carries notModified and would otherwise be misread. A missing flag counts as false, so
        // older servers that never send it always land on the download path.
        if (obj.optBoolean("notModified", false)) {
            return BytecodeFetchResult.NotModified(
                digest = obj.optString("digest", null)
            )
        }

        // getString throws if jarBytes is absent or not a string, and the decoder throws
        // IllegalArgumentException on malformed Base64; neither is wrapped in SandboxException, so
        // callers see the raw exception.
        val jarBytes = Base64.getDecoder().decode(obj.getString("jarBytes"))
        val implClassName = obj.getString("implClassName")

        return BytecodeFetchResult.Downloaded(
            BytecodeResponse(
                jarBytes = jarBytes,
                implClassName = implClassName
            )
        )
    }
}
