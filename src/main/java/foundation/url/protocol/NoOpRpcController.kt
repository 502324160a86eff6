package foundation.url.protocol

import java.io.InputStream
import java.io.OutputStream

/**
 * Placeholder controller for server-side NIO handlers, which have no
 * input or output stream.
 */
internal object NoOpRpcController : Libp2pRpcController {
    /**
     * Any access to input or output throws IllegalStateException, so callers must not use this
     * controller for stream I/O.
     */
    override val input: InputStream
        get() = error("Server-side NIO handler has no input stream")
    override val output: OutputStream
        get() = error("Server-side NIO handler has no output stream")
    /**
     * Closing is a no-op because there is nothing to release.
     */
    override fun close() {}
}
