package foundation.url.protocol

/**
 * Closes a relay connection, ignoring any failure while closing.
 */
private object CloseConnectionOnError : (RelayConnection?, Throwable?) -> Unit {
    override fun invoke(conn: RelayConnection?, throwable: Throwable?) {
        try {
            // Failures while closing are swallowed so cleanup never throws into the completion
            // chain.
            conn?.close()
        } catch (_: Exception) {
        }
    }
}
