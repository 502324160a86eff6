package foundation.url.protocol.sandbox

/**
 * Represents a bytecode response from service to consumer.
 *
 * @property jarBytes the raw JAR bytes
 * @property implClassName the fully qualified name of the implementation class
 */
data class BytecodeResponse(
    val jarBytes: ByteArray,
    val implClassName: String,
    /**
     * @deprecated Stdlib bytes are no longer carried in `__bytecode_request`
     *   responses. The consumer must use its own bundled `/stdlib.jar`.
     *   This property will always be `null` in fresh responses.
     */
    @Deprecated(
        message = "Stdlib bytes are no longer carried in __bytecode_request responses. " +
            "The consumer must use its own bundled /stdlib.jar. " +
            "This property will always be null in fresh responses."
    )
    val stdlibJarBytes: ByteArray? = null
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BytecodeResponse

        // JAR bytes are compared by content, because array equality in a data class would compare
        // references and make equal responses unequal.
        if (!jarBytes.contentEquals(other.jarBytes)) return false
        if (implClassName != other.implClassName) return false
        // Two null stdlib arrays count as equal; a null and a non-null never do.
        if (stdlibJarBytes != null) {
            if (other.stdlibJarBytes == null) return false
            if (!stdlibJarBytes.contentEquals(other.stdlibJarBytes)) return false
        } else if (other.stdlibJarBytes != null) return false

        return true
    }

    override fun hashCode(): Int {
        // The hash uses content hashes to stay consistent with the content-based equals, so equal
        // responses hash alike in sets and maps.
        var result = jarBytes.contentHashCode()
        result = 31 * result + implClassName.hashCode()
        result = 31 * result + (stdlibJarBytes?.contentHashCode() ?: 0)
        return result
    }
}
