/*
 * Builds length-prefixed JSON RPC request frames with large payloads, has many threads parse them
 * at the same moment through Libp2pRpcProtocol.readMessageFrameFromStream, and prints how many
 * readers succeeded and how many failed. main runs the single-size case and hands off to runMixed
 * when the third argument is "mixed". Each wire byte array is built once and shared read-only.
 * Each thread wraps it in its own ByteArrayInputStream, so threads share no stream position. A
 * CyclicBarrier releases all readers together so their reads overlap, and AtomicInteger counters
 * plus a ConcurrentLinkedQueue gather results across threads.
 */
package foundation.url.protocol.testing

import foundation.url.protocol.Libp2pRpcProtocol
import java.io.ByteArrayInputStream
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/**
 * Reads large length-prefixed RPC messages concurrently and prints how many
 * readers completed and how many failed.
 *
 * Args: [concurrency=40] [payloadBytes=6291456] [mixed]
 */
object ConcurrentLargeReadOomVictim {
    @JvmStatic
    fun main(args: Array<String>) {
        // Turns off the simple SLF4J backend so log output does not mix with the DIAG and SURVIVED
        // lines on stdout.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "off")
        // A missing or non-numeric argument falls back to a default: 40 readers, and 6 * 1024 *
        // 1024 = 6291456 payload characters.
        val concurrency = args.getOrNull(0)?.toIntOrNull() ?: 40
        val payloadBytes = args.getOrNull(1)?.toIntOrNull() ?: 6 * 1024 * 1024
        if (args.getOrNull(2) == "mixed") {
            runMixed(concurrency, payloadBytes)
            return
        }

        // Integer division to MiB truncates, so a payload under 1048576 bytes prints payloadMb=0.
        println("DIAG maxMemoryMb=${Runtime.getRuntime().maxMemory() / 1_048_576} concurrency=$concurrency payloadMb=${payloadBytes / 1_048_576}")
        System.out.flush()

        // Fills the payload with a repeating a..z cycle, so index 27 gives 'a' + 1 = 'b'. Every
        // character is ASCII, so each one becomes a single UTF-8 byte.
        val payload = buildString(payloadBytes) {
            repeat(payloadBytes) { append(('a' + (it % 26))) }
        }
        val json = Libp2pRpcProtocol.RpcRequest(
            id = "req-large-read",
            method = "echoLen",
            params = mapOf("payload" to payload),
        ).toJson().toString()
        val jsonBytes = json.toByteArray(Charsets.UTF_8)
        val wire = ByteArray(4 + jsonBytes.size)
        // Writes a big-endian prefix holding the length of the JSON bytes only, not these 4 bytes.
        // toByte keeps the low 8 bits, so a length of 300 (0x12C) is written as 0, 0, 1, 0x2C.
        wire[0] = (jsonBytes.size ushr 24).toByte()
        wire[1] = (jsonBytes.size ushr 16).toByte()
        wire[2] = (jsonBytes.size ushr 8).toByte()
        wire[3] = jsonBytes.size.toByte()
        System.arraycopy(jsonBytes, 0, wire, 4, jsonBytes.size)

        // Asks the JVM to collect the temporary payload and JSON strings, then pauses briefly, so
        // less of the memory used to build the frame is still held when the readers start.
        System.gc()
        Thread.sleep(150)

        // Each thread blocks here until all concurrency threads have arrived. CyclicBarrier
        // rejects a count below 1, so concurrency must be positive.
        val barrier = CyclicBarrier(concurrency)
        val done = AtomicInteger(0)
        val errors = ConcurrentLinkedQueue<String>()
        val threads = (0 until concurrency).map { tid ->
            thread(name = "large-reader-$tid", isDaemon = true, start = true) {
                try {
                    barrier.await()
                    val frame = Libp2pRpcProtocol.readMessageFrameFromStream(ByteArrayInputStream(wire))
                    check(frame.json.getString("method") == "echoLen") { "wrong method" }
                    done.incrementAndGet()
                } catch (t: Throwable) {
                    errors.add("${t::class.java.simpleName}: ${t.message}")
                }
            }
        }
        // The threads are daemons, but joining each one makes the final counts include every
        // reader.
        threads.forEach { it.join() }
        println("SURVIVED done=${done.get()} errors=${errors.size}")
        System.out.flush()
    }

    private fun runMixed(concurrency: Int, largePayloadBytes: Int) {
        val largeReaders = concurrency
        // There are three small readers for each large one. With concurrency 40 that gives 40
        // large and 120 small readers behind a 160-party barrier.
        val smallReaders = concurrency * 3
        println(
            "DIAG maxMemoryMb=${Runtime.getRuntime().maxMemory() / 1_048_576} largeReaders=$largeReaders smallReaders=$smallReaders payloadMb=${largePayloadBytes / 1_048_576}",
        )
        System.out.flush()

        val largeWire = buildWire(largePayloadBytes, "large")
        val smallWire = buildWire(512, "small")

        System.gc()
        Thread.sleep(150)

        val barrier = CyclicBarrier(largeReaders + smallReaders)
        val largeDone = AtomicInteger(0)
        val smallDone = AtomicInteger(0)
        val errors = ConcurrentLinkedQueue<String>()
        val threads = mutableListOf<Thread>()

        repeat(largeReaders) { tid ->
            threads += thread(name = "mixed-large-reader-$tid", isDaemon = true, start = true) {
                try {
                    barrier.await()
                    val frame = Libp2pRpcProtocol.readMessageFrameFromStream(ByteArrayInputStream(largeWire))
                    // Distinct method names confirm that each thread parsed the frame it was given
                    // and not the frame of the other size.
                    check(frame.json.getString("method") == "large") { "wrong large method" }
                    largeDone.incrementAndGet()
                } catch (t: Throwable) {
                    errors.add("${t::class.java.simpleName}: ${t.message}")
                }
            }
        }
        repeat(smallReaders) { tid ->
            threads += thread(name = "mixed-small-reader-$tid", isDaemon = true, start = true) {
                try {
                    barrier.await()
                    val frame = Libp2pRpcProtocol.readMessageFrameFromStream(ByteArrayInputStream(smallWire))
                    check(frame.json.getString("method") == "small") { "wrong small method" }
                    smallDone.incrementAndGet()
                } catch (t: Throwable) {
                    errors.add("${t::class.java.simpleName}: ${t.message}")
                }
            }
        }

        threads.forEach { it.join() }
        println(
            "SURVIVED_MIXED largeDone=${largeDone.get()} smallDone=${smallDone.get()} errors=${errors.size}",
        )
        System.out.flush()
    }

    // Builds a 4-byte big-endian length prefix followed by the JSON request bytes.
    private fun buildWire(payloadBytes: Int, method: String): ByteArray {
        val payload = buildString(payloadBytes) {
            repeat(payloadBytes) { append(('a' + (it % 26))) }
        }
        val json = Libp2pRpcProtocol.RpcRequest(
            id = "req-$method-read",
            method = method,
            params = mapOf("payload" to payload),
        ).toJson().toString()
        val jsonBytes = json.toByteArray(Charsets.UTF_8)
        val wire = ByteArray(4 + jsonBytes.size)
        wire[0] = (jsonBytes.size ushr 24).toByte()
        wire[1] = (jsonBytes.size ushr 16).toByte()
        wire[2] = (jsonBytes.size ushr 8).toByte()
        wire[3] = jsonBytes.size.toByte()
        System.arraycopy(jsonBytes, 0, wire, 4, jsonBytes.size)
        return wire
    }
}
