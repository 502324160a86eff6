package foundation.url.protocol

import java.io.IOException
import java.io.OutputStream
import java.util.Base64
import org.json.JSONObject

/**
 * Total body length, in bytes, that [writeStreamingBytecodeResponse] writes
 * for [response] (excluding the 4-byte length header).
 */
internal fun streamingBytecodeBodyLength(response: StreamingBytecodeResponse): Long {
    // The skeleton is rebuilt here rather than cached, so this length matches what the writer
    // emits only as long as both build it from the same three fields.
    val (prefixBlock, suffixBlock) = buildBytecodeBodySkeleton(
        requestId = response.requestId,
        implClassName = response.implClassName,
        metadata = response.metadata
    )
    // Example: a 100-byte JAR encodes to 4 * 34 = 136 base64 bytes, added to the prefix and suffix
    // sizes.
    return prefixBlock.size + base64EncodedLength(response.jarBytes.size) + suffixBlock.size
}

/**
 * Stream a [StreamingBytecodeResponse] in-place to an [OutputStream], with the
 * base64-encoded JAR written in [STREAM_CHUNK_RAW_BYTES]-sized raw chunks, so
 * the encoded JAR is never held in memory as a whole.
 *
 * Wire format:
 *
 *   ```
 *   [4-byte big-endian body length][body bytes]
 *   ```
 *
 *   where the body is the JSON envelope:
 *
 *   ```
 *   {"type":"response","id":"<requestId>",
 *    "result":"<JSON-escaped {"success":true,"jarBytes":"<base64>","implClassName":"<name>"}>"
 *    [, "metadata":{...}]}
 *   ```
 *
 * The base64-encoded JAR is emitted as a single JSON string value inside the
 * escaped result string; base64 characters need no escaping.
 *
 * Implementation note: the byte stream is composed of three contiguous
 * segments — outer-head + JSON-escaped inner prefix, base64(JAR), JSON-
 * escaped inner suffix + outer-tail. The base64 segment is computed and
 * written in 48 KB raw chunks (= exactly 64 KB encoded), so encoder state
 * never has to be persisted across `write` calls.
 */
internal fun writeStreamingBytecodeResponse(
    output: OutputStream,
    response: StreamingBytecodeResponse
) {
    val (prefixBlock, suffixBlock) = buildBytecodeBodySkeleton(
        requestId = response.requestId,
        implClassName = response.implClassName,
        metadata = response.metadata
    )
    val base64Len = base64EncodedLength(response.jarBytes.size)
    val bodyTotal = prefixBlock.size + base64Len + suffixBlock.size

    // This check runs before anything is written, so an oversized JAR leaves the stream untouched.
    if (base64Len > Libp2pRpcProtocol.MAX_JSON_STRING_LENGTH) {
        // Reject JARs whose base64 value exceeds the maximum JSON string length.
        throw IOException(
            "Bytecode JAR for implementation '${response.implClassName}' is too large to serve: " +
                "base64-encoded length $base64Len bytes exceeds MAX_JSON_STRING_LENGTH=${Libp2pRpcProtocol.MAX_JSON_STRING_LENGTH} " +
                "bytes (raw JAR is ${response.jarBytes.size} bytes)"
        )
    }
    // Zero can't occur because the skeleton is never empty, but the lower bound keeps the header
    // from ever announcing an empty frame.
    if (bodyTotal <= 0 || bodyTotal > MAX_RPC_FRAME_BODY_BYTES) {
        // Reject bodies outside the valid frame-length range.
        throw IOException(
            "Streaming bytecode response body length $bodyTotal bytes for implementation " +
                "'${response.implClassName}' is outside the valid framing range " +
                "(1..$MAX_RPC_FRAME_BODY_BYTES). Raw JAR is ${response.jarBytes.size} bytes."
        )
    }

    // Big-endian 32-bit length; the ceiling of 10,000,000 fits well inside the four bytes, so no
    // high bits are lost.
    val lengthHeader = ByteArray(4).apply {
        this[0] = (bodyTotal ushr 24).toByte()
        this[1] = (bodyTotal ushr 16).toByte()
        this[2] = (bodyTotal ushr 8).toByte()
        this[3] = bodyTotal.toByte()
    }
    // Header, prefix, base64 and suffix must be written in this order with nothing between them,
    // or the announced length stops matching the body.
    output.write(lengthHeader)
    output.write(prefixBlock)
    streamBase64(output, response.jarBytes)
    output.write(suffixBlock)
    output.flush()
}

/**
 * Streamed JAR bytes are emitted on the wire in 48 KB raw chunks.
 * 49152 = 3 * 16384 — every full chunk encodes to exactly 64 KB
 * (49152 * 4/3) with no padding, so the encoder can be invoked per-chunk
 * without state across writes. Total peak memory: encoded chunk (~64 KB)
 * + raw chunk (48 KB) + a little overhead, regardless of JAR size.
 */
const val STREAM_CHUNK_RAW_BYTES: Int = 48 * 1024

/**
 * Upper bound (inclusive) for a framed response body, in bytes.
 */
const val MAX_RPC_FRAME_BODY_BYTES: Long = 10_000_000L

internal fun base64EncodedLength(rawLength: Int): Long {
    // Rounds up to whole 3-byte groups, because padding makes every group 4 characters; 0 bytes
    // gives 0, and 4 bytes gives 8.
    val triplets = (rawLength.toLong() + 2) / 3
    return 4L * triplets
}

private fun streamBase64(output: OutputStream, data: ByteArray) {
    val encoder = Base64.getEncoder()
    var i = 0
    // An empty JAR writes nothing, which leaves an empty jarBytes string in the body.
    while (i < data.size) {
        val end = minOf(i + STREAM_CHUNK_RAW_BYTES, data.size)
        // Only a JAR that fits in one chunk is encoded without a copy; larger JARs copy each
        // slice, and only the last one can be short and padded.
        val slice = if (i == 0 && end == data.size) data else data.copyOfRange(i, end)
        // encode returns non-empty for non-empty input, and the
        // payload will be exactly base64EncodedLength(slice.size) bytes.
        // The chunk size (48 KB) makes that 64 KB with no '=' padding,
        // so concatenating chunk encodings has the same final bytes a
        // monolithic encode would have produced.
        val encoded = encoder.encode(slice)
        output.write(encoded)
        i = end
    }
}

internal fun buildBytecodeBodySkeleton(
    requestId: String,
    implClassName: String,
    metadata: Map<String, String> = emptyMap()
): Pair<ByteArray, ByteArray> {
    // The inner result object is carried as a JSON string value, so its bytes
    // are JSON-escaped. The outer envelope around it is hand-built bytes so we
    // can interleave the base64 segment without holding it in memory.
    val innerPrefixStr = "{\"success\":true,\"jarBytes\":\""
    // implClassName is placed raw here and escaped once with the rest of the suffix, so quotes in
    // the name become part of the string value.
    val innerSuffixStr = "\",\"implClassName\":\"${implClassName}\"}"
    val innerPrefix = jsonEscapeToBytes(innerPrefixStr)
    val innerSuffix = jsonEscapeToBytes(innerSuffixStr)

    // The requestId is escaped once, because it sits directly in the outer object rather than
    // inside the result string.
    val outerOpenerBytes = buildOuterHead(requestId)         // {"type":...,"result":"
    // Closes the result string, then the envelope (with optional metadata)
    val outerCloserBytes = if (metadata.isEmpty()) {
        "\"}"
    } else {
        // The metadata object is outside the escaped result string, so JSONObject's own
        // serialisation is used as-is.
        val metaJson = JSONObject(metadata).toString()
        "\",\"metadata\":$metaJson}"
    }.toByteArray(Charsets.UTF_8)

    // The first element ends just before the base64 text and the second begins just after it.
    return (outerOpenerBytes + innerPrefix) to (innerSuffix + outerCloserBytes)
}

private fun buildOuterHead(requestId: String): ByteArray {
    val sb = StringBuilder()
    sb.append("{\"type\":\"response\",\"id\":\"")
    sb.append(jsonEscapeToBytes(requestId).toString(Charsets.UTF_8))
    sb.append("\",\"result\":\"")
    return sb.toString().toByteArray(Charsets.UTF_8)
}

/**
 * JSON-escape arbitrary text (`\n`, `\u0001`, etc.) and return the UTF-8
 * bytes of the escaped form *without* the surrounding quote characters (so
 * the caller can splice it inside a string value).
 */
internal fun jsonEscapeToBytes(text: String): ByteArray {
    val sb = StringBuilder(text.length + 16)
    var i = 0
    while (i < text.length) {
        val c = text[i]
        when (c) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            '\b' -> sb.append("\\b")
            else -> {
                if (c.code < 0x20) {
                    sb.append("\\u")
                        .append(Integer.toHexString(c.code).padStart(4, '0'))
                } else {
                    // Characters of 0x20 and above, including non-ASCII, are copied unchanged and
                    // encoded as UTF-8 at the end.
                    sb.append(c)
                }
            }
        }
        i++
    }
    return sb.toString().toByteArray(Charsets.UTF_8)
}
