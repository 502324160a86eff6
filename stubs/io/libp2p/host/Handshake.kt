// Stand-in for libp2p's connection upgrade and multistream-select: a one-round handshake on a fresh
// TCP connection. Nothing is encrypted or signed, and real libp2p nodes do not understand it.
//
// Every handshake message is a frame: a 4-byte big-endian length, then the body.
//   dialer -> listener  HELLO  : u8 1, u16 n, n x str protocol, str dialer peer id
//   listener -> dialer  ACCEPT : u8 2, str selected protocol, str listener peer id
//                       REFUSE : u8 3, str reason,            str listener peer id
// where str is a u16 byte length followed by UTF-8. The listener selects the first protocol in the
// dialer's list that one of its bindings supports. After ACCEPT the socket carries only the
// protocol's own bytes.
package io.libp2p.host

import io.libp2p.core.PeerId
import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufAllocator
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageDecoder
import io.netty.handler.codec.CorruptedFrameException
import io.netty.handler.codec.DecoderException
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

internal object Handshake {
    const val MAX_FRAME_BYTES = 64 * 1024
    const val TIMEOUT_SECONDS = 30L
    private const val HELLO = 1
    private const val ACCEPT = 2
    private const val REFUSE = 3

    class Hello(val protocols: List<String>, val peerId: PeerId)

    /** [text] is the selected protocol when [accepted], else the reason for refusing. */
    class Reply(val accepted: Boolean, val text: String, val peerId: PeerId)

    fun hello(alloc: ByteBufAllocator, protocols: List<String>, peerId: PeerId): ByteBuf = frame(alloc) { body ->
        body.writeByte(HELLO)
        body.writeShort(protocols.size)
        protocols.forEach { writeString(body, it) }
        writeString(body, peerId.toBase58())
    }

    fun reply(alloc: ByteBufAllocator, reply: Reply): ByteBuf = frame(alloc) { body ->
        body.writeByte(if (reply.accepted) ACCEPT else REFUSE)
        writeString(body, reply.text)
        writeString(body, reply.peerId.toBase58())
    }

    fun readHello(body: ByteBuf): Hello {
        val kind = body.readUnsignedByte().toInt()
        if (kind != HELLO) throw CorruptedFrameException("Expected a handshake hello, got kind $kind")
        val protocols = List(body.readUnsignedShort()) { readString(body) }
        return Hello(protocols, PeerId.fromBase58(readString(body))).also { checkConsumed(body) }
    }

    fun readReply(body: ByteBuf): Reply {
        val kind = body.readUnsignedByte().toInt()
        if (kind != ACCEPT && kind != REFUSE) throw CorruptedFrameException("Expected a handshake reply, got kind $kind")
        val text = readString(body)
        return Reply(kind == ACCEPT, text, PeerId.fromBase58(readString(body))).also { checkConsumed(body) }
    }

    private fun frame(alloc: ByteBufAllocator, writeBody: (ByteBuf) -> Unit): ByteBuf {
        val buf = alloc.buffer()
        buf.writeInt(0)
        writeBody(buf)
        buf.setInt(0, buf.readableBytes() - 4)
        return buf
    }

    private fun writeString(buf: ByteBuf, text: String) {
        val bytes = text.toByteArray(StandardCharsets.UTF_8)
        require(bytes.size <= 0xFFFF) { "Handshake text too long: ${bytes.size} bytes" }
        buf.writeShort(bytes.size)
        buf.writeBytes(bytes)
    }

    private fun readString(buf: ByteBuf): String {
        val length = buf.readUnsignedShort()
        if (buf.readableBytes() < length) throw CorruptedFrameException("Truncated handshake text")
        return buf.readCharSequence(length, StandardCharsets.UTF_8).toString()
    }

    private fun checkConsumed(body: ByteBuf) {
        if (body.isReadable) throw CorruptedFrameException("${body.readableBytes()} stray bytes after a handshake message")
    }
}

/**
 * Reads exactly one handshake frame and hands it to [onFrame]. A subclass that accepts the frame
 * removes this handler from the pipeline; the decoder then passes on any bytes read past the frame
 * to the handlers added after it.
 */
internal abstract class HandshakeDecoder : ByteToMessageDecoder() {
    private var finished = false
    private var timeout: ScheduledFuture<*>? = null

    override fun handlerAdded(ctx: ChannelHandlerContext) {
        timeout = ctx.executor().schedule({
            if (!finished) {
                finished = true
                onFailure(ctx, TimeoutException("Protocol negotiation did not finish within ${Handshake.TIMEOUT_SECONDS}s"))
                ctx.close()
            }
        }, Handshake.TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    override fun handlerRemoved0(ctx: ChannelHandlerContext) {
        // Also runs when a channel whose connect failed is torn down, so its timer cannot fire later.
        timeout?.cancel(false)
    }

    override fun decode(ctx: ChannelHandlerContext, input: ByteBuf, out: MutableList<Any>) {
        if (finished) {
            input.skipBytes(input.readableBytes())
            return
        }
        if (input.readableBytes() < 4) return
        val length = input.getInt(input.readerIndex())
        if (length < 0 || length > Handshake.MAX_FRAME_BYTES) {
            throw CorruptedFrameException("Handshake frame of $length bytes")
        }
        if (input.readableBytes() < 4 + length) return
        input.skipBytes(4)
        val body = input.readSlice(length)
        finished = true
        timeout?.cancel(false)
        onFrame(ctx, body)
    }

    override fun channelInactive(ctx: ChannelHandlerContext) {
        // Decodes what is still buffered first: a reply may arrive together with the close.
        super.channelInactive(ctx)
        if (!finished) {
            finished = true
            timeout?.cancel(false)
            onFailure(ctx, IOException("Connection closed before protocol negotiation finished"))
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
        finished = true
        timeout?.cancel(false)
        onFailure(ctx, if (cause is DecoderException && cause.cause != null) cause.cause!! else cause)
        ctx.close()
    }

    /** Runs on the event loop with the frame body; may throw, which fails the handshake. */
    protected abstract fun onFrame(ctx: ChannelHandlerContext, body: ByteBuf)

    protected abstract fun onFailure(ctx: ChannelHandlerContext, cause: Throwable)
}

/** Dialer side: sends HELLO, checks the reply, then sets the stream up with the local binding. */
internal class DialerHandshake<T>(
    private val host: NettyHost,
    private val protocols: List<String>,
    private val expectedPeer: PeerId,
    private val promise: io.libp2p.core.StreamPromise<T>,
) : HandshakeDecoder() {

    override fun channelActive(ctx: ChannelHandlerContext) {
        ctx.writeAndFlush(Handshake.hello(ctx.alloc(), protocols, host.peerId))
        super.channelActive(ctx)
    }

    override fun onFrame(ctx: ChannelHandlerContext, body: ByteBuf) {
        val reply = Handshake.readReply(body)
        if (!reply.accepted) {
            throw IOException("Peer ${reply.peerId} refused protocols $protocols: ${reply.text}")
        }
        if (reply.peerId != expectedPeer) {
            throw IOException("Dialed peer $expectedPeer but ${reply.peerId} answered")
        }
        if (reply.text !in protocols) {
            throw IOException("Peer selected protocol '${reply.text}', which was not offered in $protocols")
        }
        val binding = host.bindingFor(reply.text)
            ?: throw IOException("No local binding for negotiated protocol '${reply.text}'")
        val stream = host.openStream(ctx.channel(), initiator = true, remotePeer = expectedPeer)
        if (!host.runStreamVisitors(stream)) throw IOException("Stream to $expectedPeer was reset before its protocol was set up")
        val controller = binding.initChannel(stream, reply.text)
        ctx.pipeline().remove(this)
        completeOffEventLoop { promise.stream.complete(stream) }
        controller.whenComplete { value, error ->
            completeOffEventLoop {
                @Suppress("UNCHECKED_CAST")
                if (error != null) promise.controller.completeExceptionally(error) else promise.controller.complete(value as T)
            }
        }
    }

    override fun onFailure(ctx: ChannelHandlerContext, cause: Throwable) {
        failOffEventLoop(promise, cause)
    }
}

/** Listener side: answers HELLO with ACCEPT or REFUSE and sets the stream up with the selected binding. */
internal class ListenerHandshake(private val host: NettyHost) : HandshakeDecoder() {

    override fun onFrame(ctx: ChannelHandlerContext, body: ByteBuf) {
        val hello = Handshake.readHello(body)
        val selected = hello.protocols.firstOrNull { host.bindingFor(it) != null }
        if (selected == null) {
            val reason = "none of ${hello.protocols} is supported"
            ctx.writeAndFlush(Handshake.reply(ctx.alloc(), Handshake.Reply(false, reason, host.peerId)))
                .addListener(io.netty.channel.ChannelFutureListener.CLOSE)
            return
        }
        val binding = host.bindingFor(selected)!!
        val stream = host.openStream(ctx.channel(), initiator = false, remotePeer = hello.peerId)
        if (!host.runStreamVisitors(stream)) {
            // Reset by a pre-handler (admission control): the dialer sees the close instead of a reply.
            ctx.close()
            return
        }
        ctx.writeAndFlush(Handshake.reply(ctx.alloc(), Handshake.Reply(true, selected, host.peerId)))
        val controller = binding.initChannel(stream, selected)
        ctx.pipeline().remove(this)
        controller.whenComplete { _, error -> if (error != null) stream.close() }
    }

    override fun onFailure(ctx: ChannelHandlerContext, cause: Throwable) {
        // Nothing waits on the listener side; the channel is closed by the caller.
    }
}
