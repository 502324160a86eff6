/*
 * Exercises the sandbox codecs through round trips. BytecodeProtocol builds and parses bytecode
 * requests and responses: full, not-modified and error responses, in both JSON and binary map
 * form. JsonSerialization writes values to JSON text and reads them back into a requested Class or
 * reflected Type. The first two tests cover the bytecode exchange and the last two the general
 * serializer, each pairing successful round trips with inputs that must raise SandboxException
 * rather than any other error.
 */
package foundation.url.protocol.sandbox

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SandboxCodecsTest {
    /**
     * Fixed sample bytes for the jar payload; the negative element checks that signed bytes
     * survive encoding.
     */
    private val jar = byteArrayOf(0x50, 0x4B, 3, 4, -1, 0)

    @Test
    fun bytecodeRequestsAndResponsesRoundTrip() {
        val digest = BytecodeProtocol.computeDigest(jar)
        assertEquals(BytecodeRequest("svc", "com.example.Api", digest), BytecodeProtocol.parseRequest(BytecodeProtocol.createRequest("svc", "com.example.Api", digest)))
        // With only a service name, the other request fields must come back as their defaults.
        assertEquals(BytecodeRequest("svc"), BytecodeProtocol.parseRequest(BytecodeProtocol.createRequest("svc")))
        // A digest is "sha256:" followed by lowercase hex; the expected value is the standard
        // SHA-256 digest of the three bytes of "abc".
        assertEquals(
            "sha256:ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            BytecodeProtocol.computeDigest("abc".toByteArray()),
        )

        val expected = BytecodeResponse(jar, "com.example.Impl")
        assertEquals(expected, BytecodeProtocol.parseResponse(BytecodeProtocol.createResponse(jar, "com.example.Impl")))
        // The conditional parser also accepts a full response, wrapping it as Downloaded.
        assertEquals(
            BytecodeFetchResult.Downloaded(expected),
            BytecodeProtocol.parseConditionalResponse(BytecodeProtocol.createResponse(jar, "com.example.Impl")),
        )
        assertEquals(BytecodeFetchResult.NotModified(digest), BytecodeProtocol.parseConditionalResponse(BytecodeProtocol.createNotModifiedResponse(digest)))

        // Binary transports carry the raw bytes in a map; a string result takes the JSON path.
        assertEquals(expected, BytecodeProtocol.parseResponseFromResult(BytecodeProtocol.createBinaryResponse(jar, "com.example.Impl")))
        assertEquals(expected, BytecodeProtocol.parseResponseFromResult(BytecodeProtocol.createResponse(jar, "com.example.Impl")))
    }

    @Test
    fun badBytecodeResponsesRaiseSandboxException() {
        // The plain parser has no not-modified outcome, so that response is an error whose message
        // names the digest.
        val notModified = assertFailsWith<SandboxException> { BytecodeProtocol.parseResponse(BytecodeProtocol.createNotModifiedResponse("sha256:00")) }
        assertTrue(notModified.message!!.contains("sha256:00"))
        val failed = assertFailsWith<SandboxException> { BytecodeProtocol.parseConditionalResponse(BytecodeProtocol.createErrorResponse("no such service")) }
        assertTrue(failed.message!!.contains("no such service"))
        val binaryFailed = assertFailsWith<SandboxException> { BytecodeProtocol.parseResponseFromResult(BytecodeProtocol.createBinaryErrorResponse("denied")) }
        assertTrue(binaryFailed.message!!.contains("denied"))
        // Here jarBytes is a String instead of a ByteArray, so the binary path rejects it; the
        // next map lacks implClassName.
        assertFailsWith<SandboxException> { BytecodeProtocol.parseResponseFromResult(mapOf("success" to true, "jarBytes" to "UEs=", "implClassName" to "X")) }
        assertFailsWith<SandboxException> { BytecodeProtocol.parseResponseFromResult(mapOf("success" to true, "jarBytes" to jar)) }
        // Results that are neither a map nor a string, including null, are rejected.
        assertFailsWith<SandboxException> { BytecodeProtocol.parseResponseFromResult(42) }
        assertFailsWith<SandboxException> { BytecodeProtocol.parseResponseFromResult(null) }
    }

    data class Inner(val label: String, val weight: Double)

    /**
     * Covers one field of each kind the serializer handles. ByteArray and Array compare by
     * identity in the generated equals, which is why the check below copies them from the result
     * and compares their contents separately.
     */
    data class Payload(
        val name: String,
        val count: Int,
        val big: Long,
        val flag: Boolean,
        val data: ByteArray,
        val tags: List<String>,
        val inner: Inner,
        val scores: Array<Int>,
        val missing: String?,
    )

    @Test
    fun jsonSerializationRoundTripsValuesObjectsAndBytes() {
        fun <T> roundTrip(value: T, type: Class<T>): T = JsonSerialization.deserialize(JsonSerialization.serialize(value), type)

        assertEquals("say \"hi\"\n", roundTrip("say \"hi\"\n", String::class.java))
        /**
         * Long.MAX_VALUE must not lose precision on its way through JSON; javaObjectType asks for
         * the boxed class.
         */
        assertEquals(Long.MAX_VALUE, roundTrip(Long.MAX_VALUE, Long::class.javaObjectType))
        assertEquals('x', roundTrip('x', Char::class.javaObjectType))
        assertEquals(2.5, roundTrip(2.5, Double::class.javaObjectType))
        assertNull(JsonSerialization.deserialize("null", String::class.java))
        assertContentEquals(byteArrayOf(1, 2, -3), roundTrip(byteArrayOf(1, 2, -3), ByteArray::class.java))
        /**
         * Untyped reads must give 1 back as an Int, since an Int never equals a Long of the same
         * value.
         */
        assertEquals(listOf(1, "two", true), JsonSerialization.deserialize(JsonSerialization.serialize(listOf(1, "two", true)), List::class.java))
        assertEquals(mapOf("a" to 1), JsonSerialization.deserialize(JsonSerialization.serialize(mapOf("a" to 1)), Map::class.java))

        /**
         * 1L shl 40 is 1,099,511,627,776, beyond Int range, so the Long field must not be
         * narrowed.
         */
        val payload = Payload("p", 3, 1L shl 40, true, byteArrayOf(9, 8, 7), listOf("x", "y"), Inner("in", 2.0), arrayOf(4, 5), null)
        val back = JsonSerialization.deserialize(JsonSerialization.serialize(payload), Payload::class.java)
        assertEquals(payload.copy(data = back.data, scores = back.scores), back)
        assertContentEquals(payload.data, back.data)
        assertContentEquals(payload.scores, back.scores)

        /**
         * Passing the field's generic type, List<Inner>, means the elements must come back as
         * Inner instances for the equality below to hold.
         */
        val typed: List<Inner> = JsonSerialization.deserialize(
            JsonSerialization.serialize(listOf(Inner("a", 1.5))),
            Holder::class.java.getDeclaredField("items").genericType,
        )
        assertEquals(listOf(Inner("a", 1.5)), typed)

        // Inherited, Char and Map fields come back too.
        val derived = JsonSerialization.deserialize(JsonSerialization.serialize(Derived(7, 'q', mapOf("n" to 1))), Derived::class.java)
        assertEquals(Triple(7, 'q', mapOf<String, Any?>("n" to 1)), Triple(derived.id, derived.letter, derived.extras))
    }

    private class Holder(val items: List<Inner>)

    open class Base(val id: Int)

    class Derived(id: Int, val letter: Char, val extras: Map<String, Any?>) : Base(id)

    @Test
    fun jsonSerializationRefusesMalformedInput() {
        /**
         * An object where a byte array is expected is refused.
         */
        assertFailsWith<SandboxException> { JsonSerialization.deserialize("{\"a\":1}", ByteArray::class.java) }
        assertFailsWith<SandboxException> { JsonSerialization.deserialize("\"bad \\u12\"", String::class.java) }
        /**
         * A string value for the Double field weight fails.
         */
        assertFailsWith<SandboxException> { JsonSerialization.deserialize("{\"label\":\"a\",\"weight\":\"heavy\"}", Inner::class.java) }
        /**
         * A GenericArrayType target is not accepted and must fail as SandboxException.
         */
        val genericArray = object : java.lang.reflect.GenericArrayType {
            override fun getGenericComponentType(): java.lang.reflect.Type = String::class.java
        }
        assertFailsWith<SandboxException> { JsonSerialization.deserialize<Any>("[]", genericArray) }
    }
}
