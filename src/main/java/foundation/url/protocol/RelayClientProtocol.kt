/*
 * Turns each libp2p channel opened for the relay protocol into a RelayStreamController, which it
 * returns through an already-completed future.
 */
package foundation.url.protocol

import io.libp2p.core.P2PChannel
import io.libp2p.core.P2PChannelHandler
import io.libp2p.core.Stream

import java.util.concurrent.CompletableFuture

/**
 * Stream protocol handler for relay communication.
 *
 * Wraps each incoming stream in a RelayStreamController.
 */
class RelayClientProtocol : P2PChannelHandler<RelayStreamController> {
    /***********************************************************************************************
     * Interface
     **********************************************************************************************/
    override fun initChannel(ch: P2PChannel): CompletableFuture<RelayStreamController> {
        // A channel that is not a Stream gets a failed future holding IllegalArgumentException
        // instead of a thrown exception, so the caller sees the error through the future.
        val stream = ch as? Stream
            ?: return CompletableFuture.failedFuture(IllegalArgumentException("Expected Stream"))

        val controller = RelayStreamController(stream)
        return CompletableFuture.completedFuture(controller)
    }
}
