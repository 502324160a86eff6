// Stand-in for jvm-libp2p's io.libp2p.protocol.Ping (`/ipfs/ping/1.0.0`): the responder echoes
// every byte back; the dialer's controller sends 32 random bytes and times the echo. The stand-in
// is unencrypted and does not talk to real libp2p nodes.
package io.libp2p.protocol

import io.libp2p.core.P2PChannel
import io.libp2p.core.Stream
import io.libp2p.core.multistream.ProtocolBinding
import io.libp2p.core.multistream.ProtocolDescriptor
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.SimpleChannelInboundHandler
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentLinkedQueue

interface PingController {
    /** Round-trip time in milliseconds of one 32-byte echo; fails on the responder's side. */
    fun ping(): CompletableFuture<Long>
}

class Ping : ProtocolBinding<PingController> {
    override val protocolDescriptor: ProtocolDescriptor = ProtocolDescriptor("/ipfs/ping/1.0.0")

    override fun initChannel(ch: P2PChannel, selectedProtocol: String): CompletableFuture<PingController> {
        val stream = ch as? Stream
            ?: return CompletableFuture.failedFuture(IllegalArgumentException("Expected Stream"))
        if (stream.isInitiator) {
            val pinger = Pinger(stream)
            stream.pushHandler(pinger)
            return CompletableFuture.completedFuture(pinger)
        }
        stream.pushHandler(object : ChannelInboundHandlerAdapter() {
            override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
                ctx.writeAndFlush(msg)
            }
        })
        return CompletableFuture.completedFuture(ResponderSide)
    }

    private object ResponderSide : PingController {
        override fun ping(): CompletableFuture<Long> =
            CompletableFuture.failedFuture(IllegalStateException("Only the dialing side of a ping stream can ping"))
    }

    private class Pinger(private val stream: Stream) : SimpleChannelInboundHandler<ByteBuf>(), PingController {
        private class Pending(val payload: ByteArray, val startNanos: Long, val result: CompletableFuture<Long>)

        private val pending = ConcurrentLinkedQueue<Pending>()
        private val received = Unpooled.buffer()
        private val random = SecureRandom()

        override fun ping(): CompletableFuture<Long> {
            val payload = ByteArray(PAYLOAD_BYTES).also(random::nextBytes)
            val request = Pending(payload, System.nanoTime(), CompletableFuture())
            pending += request
            stream.writeAndFlush(Unpooled.wrappedBuffer(payload))
            return request.result
        }

        override fun channelRead0(ctx: ChannelHandlerContext, msg: ByteBuf) {
            received.writeBytes(msg)
            while (received.readableBytes() >= PAYLOAD_BYTES) {
                val echo = ByteArray(PAYLOAD_BYTES).also { received.readBytes(it) }
                received.discardReadBytes()
                val request = pending.poll() ?: continue
                if (echo.contentEquals(request.payload)) {
                    request.result.complete((System.nanoTime() - request.startNanos) / 1_000_000)
                } else {
                    request.result.completeExceptionally(IOException("Ping echo did not match what was sent"))
                }
            }
        }

        override fun channelInactive(ctx: ChannelHandlerContext) {
            failAll(IOException("Ping stream closed"))
            received.release()
            super.channelInactive(ctx)
        }

        @Suppress("OVERRIDE_DEPRECATION")
        override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
            failAll(cause)
            ctx.close()
        }

        private fun failAll(cause: Throwable) {
            while (true) pending.poll()?.result?.completeExceptionally(cause) ?: break
        }
    }

    private companion object {
        const val PAYLOAD_BYTES = 32
    }
}
