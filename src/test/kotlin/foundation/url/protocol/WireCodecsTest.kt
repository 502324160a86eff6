/*
 * Exercises the RPC wire format: length-prefixed JSON frames whose byte arrays can travel as
 * separate attachments. The same request is read back through the blocking stream reader, the
 * inlining readMessage, and the Netty AttachmentRpcFrameDecoder fed in pieces. Frame length,
 * attachment count, attachment length and JSON nesting, string and element limits are shown to be
 * refused with IOException or a failing decoder.
 */
package foundation.url.protocol

import io.netty.buffer.Unpooled
import io.netty.channel.embedded.EmbeddedChannel
import java.io.ByteArrayInputStream
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class WireCodecsTest {
    /**
     * 70,000 bytes, well over one 4096-byte decoder chunk; byte values wrap through all 256.
     */
    private val blob = ByteArray(70_000) { (it * 31).toByte() }
    /**
     * Includes the edge byte values 0, -1 and 127.
     */
    private val small = byteArrayOf(0, 1, -1, 127)

    private fun requestWire(): ByteArray {
        val request = Libp2pRpcProtocol.RpcRequest(
            "req-1", "upload",
            params = mapOf("file" to blob, "nested" to mapOf("thumb" to small, "name" to "a.png"), "count" to 2),
            metadata = mapOf("trace" to "t1"),
        )
        val attachments = mutableListOf<ByteArray>()
        // toJson moves every ByteArray, the nested thumb included, into the attachment list,
        // leaving refs in the JSON: two attachments here.
        val json = request.toJson(attachments)
        assertEquals(2, attachments.size)
        // Encodes the JSON followed by its attachments as one wire message.
        return Libp2pRpcProtocol.encodeMessage(json, attachments)
    }

    private fun assertUploadRequest(message: Any?) {
        val request = assertIs<Libp2pRpcProtocol.RpcRequest>(message)
        assertEquals("upload", request.method)
        assertContentEquals(blob, request.params["file"] as ByteArray)
        val nested = request.params["nested"] as Map<*, *>
        assertContentEquals(small, nested["thumb"] as ByteArray)
        assertEquals("a.png", nested["name"])
        // "count" must come back as an Int, not a Long or Double.
        assertEquals(2, request.params["count"])
        assertEquals(mapOf("trace" to "t1"), request.metadata)
    }

    /**
     * A 4-byte big-endian length followed by the body; the length need not match, e.g. frame(10)
     * is 4 bytes claiming 10.
     */
    private fun frame(length: Int, body: ByteArray = ByteArray(0)): ByteArray =
        ByteBuffer.allocate(4 + body.size).putInt(length).put(body).array()

    /**
     * A well-formed frame whose length is the UTF-8 body size.
     */
    private fun jsonFrame(body: String): ByteArray = body.toByteArray().let { frame(it.size, it) }

    private fun read(bytes: ByteArray) = Libp2pRpcProtocol.readMessageFrameFromStream(ByteArrayInputStream(bytes))

    @Test
    fun framesWithAttachmentsRoundTripThroughStreamAndDecoder() {
        val wire = requestWire()
        // The stream reader returns JSON and attachments separately; parseMessage resolves the
        // refs back into arrays.
        val frame = read(wire)
        assertUploadRequest(Libp2pRpcProtocol.parseMessage(frame.json, frame.attachments))

        // The 1.1.0 decoder gets the same frame in small pieces, followed by a plain frame in the
        // same read.
        val response = Libp2pRpcProtocol.RpcResponse.success("req-1", mapOf("ok" to true))
        val channel = EmbeddedChannel(AttachmentRpcFrameDecoder())
        try {
            val all = wire + Libp2pRpcProtocol.encodeMessage(response.toJson())
            // About 18 pieces of 4096 bytes; the response frame shares the last piece with the
            // request's tail, so the decoder must split frames itself.
            all.toList().chunked(4096).forEach { channel.writeInbound(Unpooled.wrappedBuffer(it.toByteArray())) }
            val first = channel.readInbound<Libp2pRpcProtocol.MessageFrame>()
            assertUploadRequest(Libp2pRpcProtocol.parseMessage(first.json, first.attachments))
            val second = channel.readInbound<Libp2pRpcProtocol.MessageFrame>()
            assertEquals(response, Libp2pRpcProtocol.parseMessage(second.json, second.attachments))
            // Exactly two frames come out, with nothing left over.
            assertNull(channel.readInbound<Any>())
        } finally {
            channel.finishAndReleaseAll()
        }

        // readMessage inlines the attachments as base64, and without an attachment list bytes go
        // inline too.
        assertUploadRequest(Libp2pRpcProtocol.parseMessage(Libp2pRpcProtocol.readMessage(ByteArrayInputStream(wire))))
        // Without an attachment list, bytes go inline and decode back to ByteArray after a round
        // trip through text.
        val inline = Libp2pRpcProtocol.RpcResponse.success("r", small).toJson()
        assertContentEquals(small, Libp2pRpcProtocol.RpcResponse.fromJson(JSONObject(inline.toString())).result as ByteArray)
    }

    @Test
    fun framingLimitsAreRefused() {
        // Lengths 0 and -1 and one just past ten million are refused before any body is read.
        for (length in listOf(0, -1, 10_000_001)) {
            val e = assertFailsWith<IOException> { read(frame(length)) }
            assertTrue(e.message!!.contains("Invalid message length"), e.message)
        }
        // A message cut to 200 bytes ends inside its declared body and gives EOFException.
        assertFailsWith<EOFException> { read(requestWire().copyOf(200)) }

        // JSON whose param refers to attachment index 0; after it the wire holds a 4-byte count
        // and then a 4-byte length per attachment.
        val refsJson = """{"type":"request","id":"1","method":"m","params":{"b":{"__type":"binary_ref","__index":0}}}"""
        // A count of 1001 is refused, and a single attachment of length -5 is refused at 524.
        val countRefused = assertFailsWith<IOException> { read(jsonFrame(refsJson) + ByteBuffer.allocate(4).putInt(1001).array()) }
        assertTrue(countRefused.message!!.contains("Invalid attachment count"))
        val lengthRefused = assertFailsWith<IOException> { read(jsonFrame(refsJson) + ByteBuffer.allocate(8).putInt(1).putInt(-5).array()) }
        assertTrue(lengthRefused.message!!.contains("Invalid attachment length"))
        // A count of 0 reads fine, but parsing fails because ref 0 has no attachment.
        val noAttachments = read(jsonFrame(refsJson) + ByteBuffer.allocate(4).putInt(0).array())
        assertFailsWith<IOException> { Libp2pRpcProtocol.parseMessage(noAttachments.json, noAttachments.attachments) }

        // The decoder refuses the same oversized length and count.
        for (bad in listOf(frame(10_000_001), jsonFrame(refsJson) + ByteBuffer.allocate(4).putInt(1001).array())) {
            val channel = EmbeddedChannel(AttachmentRpcFrameDecoder())
            try {
                assertFailsWith<Exception> { channel.writeInbound(Unpooled.wrappedBuffer(bad)) }
            } finally {
                // The refused bytes stay buffered, so closing reports the refusal again.
                runCatching { channel.finishAndReleaseAll() }
            }
        }
    }

    @Test
    fun jsonStructureLimitsAreRefused() {
        // One object plus depth-1 arrays: nested(3) is {"type":"ping","x":[[]]}, depth 3.
        fun nested(depth: Int) = "{\"type\":\"ping\",\"x\":" + "[".repeat(depth - 1) + "]".repeat(depth - 1) + "}"
        // Exactly the maximum depth parses; one more level fails.
        assertEquals("ping", read(jsonFrame(nested(Libp2pRpcProtocol.MAX_JSON_NESTING_DEPTH))).json.getString("type"))
        val deep = assertFailsWith<IOException> { read(jsonFrame(nested(Libp2pRpcProtocol.MAX_JSON_NESTING_DEPTH + 1))) }
        assertTrue(deep.message!!.contains("nesting depth"), deep.message)

        // Brackets inside strings do not count.
        val quoted = "{\"type\":\"ping\",\"x\":\"" + "[".repeat(100) + "\"}"
        // A string of 100 brackets passes although it exceeds no real depth.
        assertEquals("ping", read(jsonFrame(quoted)).json.getString("type"))

        // One character over the string limit; the error names the constant.
        val longString = "{\"s\":\"" + "a".repeat(Libp2pRpcProtocol.MAX_JSON_STRING_LENGTH + 1) + "\"}"
        assertTrue(assertFailsWith<IOException> { read(jsonFrame(longString)) }.message!!.contains("MAX_JSON_STRING_LENGTH"))

        // MAX_JSON_ELEMENT_COUNT + 2 elements: "0," repeated MAX + 1 times plus a final 0.
        val manyElements = "[" + "0,".repeat(Libp2pRpcProtocol.MAX_JSON_ELEMENT_COUNT + 1) + "0]"
        assertTrue(assertFailsWith<IOException> { read(jsonFrame(manyElements)) }.message!!.contains("MAX_JSON_ELEMENT_COUNT"))

        val channel = EmbeddedChannel(AttachmentRpcFrameDecoder())
        try {
            val e = assertFailsWith<Exception> { channel.writeInbound(Unpooled.wrappedBuffer(jsonFrame("{not json"))) }
            // The decoder may wrap the parse failure, so any IOException in the cause chain
            // passes.
            assertTrue(generateSequence<Throwable>(e) { it.cause }.any { it is IOException }, e.toString())
        } finally {
            runCatching { channel.finishAndReleaseAll() }
        }
        // An unknown message type is refused with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { Libp2pRpcProtocol.parseMessage(JSONObject().put("type", "teleport")) }
    }
}
