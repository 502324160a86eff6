/*
 * Registers the RPC protocol with multistream, offering 1.1.0 before 1.0.0. Each negotiated Stream
 * becomes a NettyStreamController carrying the selected id, and non-Stream channels get a failed
 * future.
 */
package foundation.url.protocol

import io.libp2p.core.P2PChannel
import io.libp2p.core.Stream
import io.libp2p.core.multistream.ProtocolBinding
import io.libp2p.core.multistream.ProtocolDescriptor
import java.util.concurrent.CompletableFuture

class Libp2pRpcBinding : ProtocolBinding<Libp2pRpcController> {

    override val protocolDescriptor: ProtocolDescriptor = ProtocolDescriptor(
        listOf("/aicli-rpc/1.1.0", "/aicli-rpc/1.0.0")
    )

    override fun initChannel(ch: P2PChannel, selectedProtocol: String): CompletableFuture<Libp2pRpcController> {
        if (ch !is Stream) return CompletableFuture.failedFuture(IllegalArgumentException("Expected Stream"))
        return CompletableFuture.completedFuture(
            NettyStreamController(ch, selectedProtocol)
        )
    }
}
