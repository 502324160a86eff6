package foundation.url.protocol

/**
 * Handler for LAN discovery startup errors.
 * Reports a warning if LAN discovery fails to start, so it is skipped for this host.
 */
internal object HostStartupErrorHandler : (Void?, Throwable?) -> Unit {
    /**
     * A null error means startup succeeded and nothing is reported. On failure a warning is always
     * raised, and the console echo happens only with debug logging.
     */
    override fun invoke(result: Void?, error: Throwable?) {
        if (error != null) {
            tossLanDiscoveryWarning("LAN discovery startup failed and will be skipped for this host: ${error.message}", error)
            if (urlProtocolDebugLogging) {
                println("LAN discovery startup failed and will be skipped for this host: ${error.message}")
            }
        }
    }
}
