package foundation.url.protocol

/**
 * Debug logging controlled by system property.
 * Set -Dfoundation.url.protocol.debug=true to enable stack traces and verbose logging.
 */
val urlProtocolDebugLogging: Boolean = System.getProperty("foundation.url.protocol.debug")?.toBoolean() == true

/**
 * Print a debug message to stdout only when debug logging is enabled.
 * Use for stack traces and verbose diagnostic output.
 */
inline fun debugLog(message: () -> String) {
    // The property is read once when the class loads, so changing it later at runtime has no
    // effect.
    if (urlProtocolDebugLogging) {
        // Being inline, the message lambda is never evaluated when logging is off, so building the
        // string costs nothing.
        println(message())
    }
}

/**
 * Print a debug message to stderr only when debug logging is enabled.
 * Use for error stack traces and critical diagnostics.
 */
inline fun debugLogErr(message: () -> String) {
    // Same once-read flag as debugLog, but written to stderr.
    if (urlProtocolDebugLogging) {
        System.err.println(message())
    }
}
