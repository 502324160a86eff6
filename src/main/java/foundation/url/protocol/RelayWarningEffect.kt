package foundation.url.protocol

/** Warning reported by relay operations. */
interface RelayWarningEffect {
    /**
     * Text describing the warning.
     */
    val message: String
}
