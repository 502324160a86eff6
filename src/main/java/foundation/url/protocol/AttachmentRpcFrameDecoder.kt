package foundation.url.protocol

import io.netty.buffer.ByteBuf
import io.netty.channel.ChannelHandlerContext
import io.netty.handler.codec.ByteToMessageDecoder
import java.io.IOException
import org.json.JSONObject

/**
 * Inbound frame decoder for `/aicli-rpc/1.1.0`.
 *
 * Decodes exactly what [Libp2pRpcProtocol.encodeMessage] writes: a 4-byte big-endian length and the
 * UTF-8 JSON body, and, only when that JSON holds binary refs, a 4-byte attachment count followed by
 * each attachment as a 4-byte length and its bytes. Each whole message is passed on as one
 * [Libp2pRpcProtocol.MessageFrame].
 *
 * The limits are those of [Libp2pRpcProtocol.readMessageFrameFromStream] (JSON body 1..10,000,000
 * bytes, at most 1000 attachments of at most 100,000,000 bytes each), checked as soon as a length is
 * readable so an oversized frame is refused before it is buffered. The JSON body is parsed, and each
 * attachment copied out, while holding the protocol's shared parse-memory budget. A refused or
 * malformed frame throws, which fails the stream: its framing can no longer be trusted.
 *
 * Keeps the state of the message being decoded, so one instance serves one stream.
 */
class AttachmentRpcFrameDecoder : ByteToMessageDecoder() {

    /** JSON of the message whose attachments are being read; null while reading a JSON body. */
    private var pendingJson: JSONObject? = null
    /** Attachments still expected for [pendingJson]; -1 until the count has been read. */
    private var remainingAttachments = -1
    /**
     * Attachments read so far for pendingJson. On emit the list is replaced rather than cleared,
     * because the emitted frame keeps it.
     */
    private var attachments = ArrayList<ByteArray>()

    override fun decode(ctx: ChannelHandlerContext, buf: ByteBuf, out: MutableList<Any>) {
        // Several messages may sit in one read; decode as many whole parts as are buffered.
        while (true) {
            val json = pendingJson
            if (json == null) {
                if (buf.readableBytes() < 4) return
                // getInt only peeks, so an incomplete body leaves the prefix in place to be read
                // again on the next call. For example, a prefix of 300 waits for 304 readable
                // bytes.
                val jsonLength = buf.getInt(buf.readerIndex())
                // Checked before waiting for the body, so a bad length fails at once instead of
                // being buffered.
                if (jsonLength <= 0 || jsonLength > MAX_RPC_FRAME_BODY_BYTES) {
                    throw IOException("Invalid message length: $jsonLength")
                }
                if (buf.readableBytes() < 4 + jsonLength) return
                buf.skipBytes(4)
                val parsed = readJsonBody(buf, jsonLength)
                // Without binary refs the message ends at the JSON and no count follows; the loop
                // moves on to the next message.
                if (!Libp2pRpcProtocol.jsonContainsBinaryRefs(parsed)) {
                    out.add(Libp2pRpcProtocol.MessageFrame(parsed, emptyList()))
                    continue
                }
                pendingJson = parsed
                remainingAttachments = -1
                attachments = ArrayList()
            } else if (remainingAttachments < 0) {
                if (buf.readableBytes() < 4) return
                // readInt consumes the count here, since nothing more has to be buffered before
                // acting on it.
                val numAttachments = buf.readInt()
                if (numAttachments < 0 || numAttachments > 1000) {
                    throw IOException("Invalid attachment count: $numAttachments")
                }
                remainingAttachments = numAttachments
                attachments = ArrayList(numAttachments)
                // A count of 0 is emitted at once; otherwise the next branch would take the
                // following message's length as an attachment.
                if (numAttachments == 0) emitPending(json, out)
            } else {
                if (buf.readableBytes() < 4) return
                val attLength = buf.getInt(buf.readerIndex())
                // An empty attachment (length 0) is allowed.
                if (attLength < 0 || attLength > 100_000_000) {
                    throw IOException("Invalid attachment length: $attLength")
                }
                if (buf.readableBytes() < 4 + attLength) return
                buf.skipBytes(4)
                // The budget is held only while the attachment is copied out of the buffer.
                val attachmentPermits = Libp2pRpcProtocol.acquireParseBudget(attLength)
                try {
                    attachments.add(ByteArray(attLength).also { buf.readBytes(it) })
                } finally {
                    Libp2pRpcProtocol.releaseParseBudget(attachmentPermits)
                }
                remainingAttachments--
                if (remainingAttachments == 0) emitPending(json, out)
            }
        }
    }

    /** Copy out and parse a JSON body of [length] bytes, holding the parse budget meanwhile. */
    private fun readJsonBody(buf: ByteBuf, length: Int): JSONObject {
        // The budget is taken before the byte array is allocated and released in finally, so parse
        // failures give it back too.
        val permits = Libp2pRpcProtocol.acquireParseBudget(length)
        try {
            val jsonBytes = ByteArray(length)
            buf.readBytes(jsonBytes)
            return try {
                Libp2pRpcProtocol.parseValidatedJsonBody(jsonBytes)
            } catch (e: org.json.JSONException) {
                // Wrapped as an IOException so a bad body fails the stream like any other framing
                // error.
                throw IOException("Invalid message format: failed to parse JSON body", e)
            }
        } finally {
            Libp2pRpcProtocol.releaseParseBudget(permits)
        }
    }

    /**
     * Resets to "reading a JSON body" state for the next message on this stream.
     */
    private fun emitPending(json: JSONObject, out: MutableList<Any>) {
        out.add(Libp2pRpcProtocol.MessageFrame(json, attachments))
        pendingJson = null
        remainingAttachments = -1
        attachments = ArrayList()
    }
}
