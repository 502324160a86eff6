package foundation.url.protocol

/**
 * ServiceBinding implementation for TCP.
 *
 * Wraps a [TcpServer] and delegates lifecycle operations to it.
 */
class TcpServiceBinding(
    private val server: TcpServer,
    override val serviceIdentifier: String,
) : ServiceBinding {

    /**
     * Reflects the live server state on every read rather than a cached value.
     */
    override val isActive: Boolean
        get() = server.isRunning

    override fun stop() {
        server.stop()
    }
}
