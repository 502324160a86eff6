package foundation.url.protocol

/**
 * Response for bytecode notification.
 *
 * @property requestId Request ID
 * @property jarBytes Serialized JAR bytes
 * @property implClassName Implementation class name
 * @property metadata Optional metadata
 */
class StreamingBytecodeResponse(
    val requestId: String,
    val jarBytes: ByteArray,
    val implClassName: String,
    val metadata: Map<String, String> = emptyMap()
)
