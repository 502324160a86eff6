// Stand-in for jvm-libp2p's io.libp2p.protocol.Identify (`/ipfs/id/1.0.0`), cut down to the one
// field this project reads: the responder tells the dialer the address it sees the dialer's
// connection come from. Wire form (this stand-in's own, not libp2p's protobuf): one frame of a
// 4-byte big-endian length and Multiaddr.serialize() of that address, after which the responder
// closes. The stand-in is unencrypted and does not talk to real libp2p nodes.
package io.libp2p.protocol

import io.libp2p.core.P2PChannel
import io.libp2p.core.Stream
import io.libp2p.core.multistream.ProtocolBinding
import io.libp2p.core.multistream.ProtocolDescriptor
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.SimpleChannelInboundHandler
import io.netty.handler.codec.LengthFieldBasedFrameDecoder
import java.io.IOException
import java.util.concurrent.CompletableFuture

/** An immutable run of bytes, as the identify message carries them. */
class IdentifyBytes(bytes: ByteArray) {
    private val data = bytes.copyOf()

    val isEmpty: Boolean get() = data.isEmpty()

    fun toByteArray(): ByteArray = data.copyOf()
}

/** [observedAddr] is the serialized Multiaddr of the dialer as the responder sees it. */
class IdentifyMessage(val observedAddr: IdentifyBytes?)

interface IdentifyController {
    /** The responder's message; on the responder's own side this fails. */
    fun id(): CompletableFuture<IdentifyMessage>
}

class Identify : ProtocolBinding<IdentifyController> {
    override val protocolDescriptor: ProtocolDescriptor = ProtocolDescriptor(PROTOCOL_ID)

    override fun initChannel(ch: P2PChannel, selectedProtocol: String): CompletableFuture<IdentifyController> {
        val stream = ch as? Stream
            ?: return CompletableFuture.failedFuture(IllegalArgumentException("Expected Stream"))
        if (stream.isInitiator) {
            val receiver = IdentifyReceiver(stream)
            stream.pushHandler(LengthFieldBasedFrameDecoder(MAX_MESSAGE_BYTES, 0, 4, 0, 4))
            stream.pushHandler(receiver)
            return CompletableFuture.completedFuture(receiver)
        }
        val observed = stream.connection.remoteAddress().serialize()
        stream.writeAndFlush(Unpooled.buffer(4 + observed.size).writeInt(observed.size).writeBytes(observed))
        stream.closeWrite()
        return CompletableFuture.completedFuture(ResponderSide)
    }

    private object ResponderSide : IdentifyController {
        override fun id(): CompletableFuture<IdentifyMessage> =
            CompletableFuture.failedFuture(IllegalStateException("The identify responder receives no message"))
    }

    private class IdentifyReceiver(private val stream: Stream) : SimpleChannelInboundHandler<ByteBuf>(), IdentifyController {
        private val message = CompletableFuture<IdentifyMessage>()

        override fun id(): CompletableFuture<IdentifyMessage> = message

        override fun channelRead0(ctx: ChannelHandlerContext, msg: ByteBuf) {
            val bytes = ByteArray(msg.readableBytes())
            msg.readBytes(bytes)
            message.complete(IdentifyMessage(IdentifyBytes(bytes)))
            stream.close()
        }

        override fun channelInactive(ctx: ChannelHandlerContext) {
            message.completeExceptionally(IOException("Identify stream closed before the message arrived"))
            super.channelInactive(ctx)
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
            message.completeExceptionally(cause)
            ctx.close()
        }
    }

    private companion object {
        const val PROTOCOL_ID = "/ipfs/id/1.0.0"
        const val MAX_MESSAGE_BYTES = 8 * 1024
    }
}
