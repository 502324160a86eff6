package foundation.url.protocol.sandbox

/**
 * Represents a bytecode request sent from consumer to service.
 */
data class BytecodeRequest @JvmOverloads constructor(
    val serviceIdentifier: String,
    val interfaceClassName: String? = null,
    val cachedDigest: String? = null
)
