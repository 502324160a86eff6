package foundation.url.protocol.sandbox

/**
 * Result of a conditional bytecode fetch.
 */
sealed class BytecodeFetchResult {
    /**
     * The bytecode has been modified; a new response was downloaded.
     */
    data class Downloaded(val response: BytecodeResponse) : BytecodeFetchResult()

    /**
     * The bytecode has not been modified.
     * The caller should use the cached version.
     *
     * @param digest The cached digest that is still valid
     */
    data class NotModified(val digest: String?) : BytecodeFetchResult()
}
