package foundation.url.protocol.sandbox

/**
 * Interface for providing JAR bytecode to consumers.
 *
 * Implemented by service-side components that supply the implementation JAR and
 * implementation class name.
 */
interface BytecodeProvider {
    /** The implementation JAR bytes. */
    val implementationJar: ByteArray?
    /** The fully qualified name of the implementation class. */
    val implementationClassName: String?

    /**
     * Bytes of a Kotlin-stdlib JAR. Default null.
     *
     * @deprecated Remote services must not supply their own Kotlin stdlib bytes.
     *   The `__bytecode_request` wire response no longer carries a
     *   `stdlibJarBytes` field — any value returned here is ignored.
     *   Remove this override.
     */
    @Deprecated(
        message = "Remote services must not supply stdlib bytes. The wire response no longer " +
            "carries stdlibJarBytes \u2014 any value returned here is ignored. Remove the override."
    )
    /**
     * This default getter keeps implementers compiling without an override. The protocol
     * serializers never read this value.
     */
    val stdlibJar: ByteArray?
        get() = null
}
