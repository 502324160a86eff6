/*
 * Byte streams for one RPC exchange; negotiatedProtocolId defaults to null.
 */
package foundation.url.protocol

import java.io.InputStream
import java.io.OutputStream

interface Libp2pRpcController {
    val input: InputStream
    val output: OutputStream
    val negotiatedProtocolId: String?
        get() = null
    fun close()
}
