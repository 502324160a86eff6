/*
 * Runs each program from the testing package in a child JVM on this test's classpath, queues its
 * output lines, and talks to it at the address it prints. The bytecode serve child is reached over
 * TCP RPC and the churn victim over a libp2p RPC stream. The concurrent read victim is judged by
 * its summary lines and exit code, and the relay leak child by a relay registration and ping.
 * Child is closed with use, which kills the process.
 */
package foundation.url.protocol

import foundation.url.protocol.Libp2pRpcProtocol.RpcRequest
import foundation.url.protocol.Libp2pRpcProtocol.RpcResponse
import foundation.url.protocol.sandbox.BytecodeProtocol
import foundation.url.protocol.testing.BytecodeServeOomReproChild
import io.libp2p.core.Host
import io.libp2p.core.PeerId
import io.libp2p.core.multiformats.Multiaddr
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.test.fail

/** J18: the programs in testing/, each started as a child JVM the way their users start them. */
class TestingProgramsTest {

    /** A child JVM running `foundation.url.protocol.testing.<program>`, its stdout lines queued. */
    private class Child(program: String, vararg args: String) : AutoCloseable {
        /**
         * Uses the java binary of the running JVM, so the child gets the same runtime.
         */
        private val javaBin = File(System.getProperty("java.home"), "bin/java").path
        /**
         * Stderr is merged into stdout, so any crash output lands in the queue and appears in
         * awaitLine's failure message.
         */
        val process: Process = ProcessBuilder(
            listOf(javaBin, "-cp", System.getProperty("java.class.path"), "foundation.url.protocol.testing.$program") + args,
        ).redirectErrorStream(true).start()
        val lines = LinkedBlockingQueue<String>()
        /**
         * Copies each line into the queue until the stream ends; as a daemon thread it does not
         * keep the test JVM alive.
         */
        private val reader = Thread {
            process.inputStream.bufferedReader().forEachLine { lines.put(it) }
        }.apply { isDaemon = true; start() }

        /** The first line starting with [prefix], waiting at most 60 s in all. */
        fun awaitLine(prefix: String): String {
            // One deadline covers all polls: after 20 s of non-matching lines, the next poll waits
            // at most 40 s.
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
            val seen = mutableListOf<String>()
            while (true) {
                // A timeout of zero or less returns at once; a null result fails with every
                // skipped line.
                val line = lines.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS)
                    ?: fail("no '$prefix' line from the child; it printed: $seen")
                // Skipped lines are consumed, so a later awaitLine only sees lines after the
                // returned one.
                if (line.startsWith(prefix)) return line
                seen += line
            }
        }

        override fun close() {
            // Kills the child and waits up to 10 s for it to exit; the wait result is not checked.
            process.destroyForcibly().waitFor(10, TimeUnit.SECONDS)
        }
    }

    /** `READY peerId=<id> addr=<multiaddr>` as a pair. */
    private fun readyPeer(line: String): Pair<String, String> {
        // matchEntire needs the whole line to match, and the address must be a loopback IPv4 TCP
        // multiaddr; assertNotNull fails with the line as message.
        val match = assertNotNull(Regex("^READY peerId=(\\S+) addr=(/ip4/127\\.0\\.0\\.1/tcp/\\d+)$").matchEntire(line), line)
        // Group 0 is the whole line, so peer id and address are groups 1 and 2.
        return match.groupValues[1] to match.groupValues[2]
    }

    /**
     * Waits up to 10 s for the host to start before returning it.
     */
    private fun loopbackHost(build: () -> Host): Host = build().also { it.start().get(10, TimeUnit.SECONDS) }

    @Test
    fun bytecodeServeChildServesItsJarAndItsServiceOnThePrintedPort() {
        // The child and the test both call makeImplJar(70000), so the served bytes can be compared
        // with a locally built copy.
        Child("BytecodeServeOomReproChild", "70000").use { child ->
            val port = assertNotNull(Regex("^READY port=(\\d+)$").matchEntire(child.awaitLine("READY")), "READY line").groupValues[1].toInt()
            val service = BytecodeServeOomReproChild.SERVICE_IDENTIFIER
            TcpRpcStream.connect("127.0.0.1", port, service).use { stream ->
                val request = RpcRequest("b1", BytecodeProtocol.METHOD_BYTECODE_REQUEST, mapOf("payload" to BytecodeProtocol.createRequest(service, null, null)))
                val bytecode = BytecodeProtocol.parseResponse(stream.sendRequest(request).result as String)
                assertContentEquals(BytecodeServeOomReproChild.makeImplJar(70000), bytecode.jarBytes)
                assertEquals(BytecodeServeOomReproChild.IMPL_CLASS_NAME, bytecode.implClassName)
                // Any other method under the service identifier answers {"ok": true}.
                assertEquals(mapOf("ok" to true), stream.sendRequest(RpcRequest("b2", "$service/any")).result)
            }
        }
    }

    @Test
    fun churnDropVictimAnswersRpcsOverLibp2pAndReportsItsHeap() {
        Child("ChurnDropOomVictim", "t5-churn-seed").use { child ->
            val (peerId, addr) = readyPeer(child.awaitLine("READY"))
            // The printed peer id must equal the one UrlProtocol derives from the same seed.
            assertEquals(UrlProtocol.peerIdFromSeed("t5-churn-seed"), peerId)
            val client = loopbackHost { Libp2pHostFactory.createHost(listOf("/ip4/127.0.0.1/tcp/0")) }
            try {
                // Opens a "/aicli-rpc/1.0.0" stream to the printed peer and address and waits up
                // to 10 s for its controller.
                val controller = client.newStream<Libp2pRpcController>(listOf("/aicli-rpc/1.0.0"), PeerId.fromBase58(peerId), Multiaddr(addr))
                    .controller.get(10, TimeUnit.SECONDS)
                try {
                    // One framed request out and one framed reply in; the child answers "ok" to
                    // any method.
                    Libp2pRpcProtocol.writeMessage(controller.output, RpcRequest("c1", "anything").toJson())
                    assertEquals(RpcResponse("c1", "ok"), RpcResponse.fromJson(Libp2pRpcProtocol.readMessage(controller.input)))
                } finally {
                    controller.close()
                }
            } finally {
                client.stop().get(10, TimeUnit.SECONDS)
            }
            // The child reports its heap after serving the RPC.
            assertTrue(Regex("^HEAP usedMb=\\d+$").matches(child.awaitLine("HEAP")))
        }
    }

    @Test
    fun concurrentLargeReadVictimReadsEveryFrameAndSurvives() {
        // Arguments 3 and 2097152 bytes show up in the DIAG line as concurrency=3 payloadMb=2; the
        // two substringAfter calls drop its first two tokens.
        Child("ConcurrentLargeReadOomVictim", "3", "2097152").use { child ->
            assertEquals("concurrency=3 payloadMb=2", child.awaitLine("DIAG").substringAfter(" ").substringAfter(" "))
            assertEquals("SURVIVED done=3 errors=0", child.awaitLine("SURVIVED"))
            // The child must exit by itself with code 0 within 30 s.
            assertTrue(child.process.waitFor(30, TimeUnit.SECONDS))
            assertEquals(0, child.process.exitValue())
        }
        // Mixed mode with 2 large readers also runs 6 small readers, and all of them must finish
        // without errors.
        Child("ConcurrentLargeReadOomVictim", "2", "1048576", "mixed").use { child ->
            assertTrue(child.awaitLine("DIAG").endsWith("largeReaders=2 smallReaders=6 payloadMb=1"))
            assertEquals("SURVIVED_MIXED largeDone=2 smallDone=6 errors=0", child.awaitLine("SURVIVED"))
        }
    }

    @Test
    fun relayLeakChildAcceptsARelayRegistration() {
        Child("RelayLeakOomReproChild", "t5-relay-seed").use { child ->
            val (relayId, addr) = readyPeer(child.awaitLine("READY"))
            assertEquals(UrlProtocol.peerIdFromSeed("t5-relay-seed"), relayId)
            val host = loopbackHost { Libp2pHostFactory.createHostWithDeferredRelay(listOf("/ip4/127.0.0.1/tcp/0"), DeferredRelayHandler()) }
            // An in-memory registry holding the relay's printed address, not persisted, so
            // RelayService can dial it.
            val registry = PeerRegistry.inMemory().apply { addPeer(Libp2pPeer.remote(relayId, listOf(addr)), persist = false) }
            val target = RelayService(host, registry, RelayConfig(enableRelay = false))
            try {
                // Registers for "leak-svc" with a handler that echoes the payload back with source
                // and target swapped; registration, status and ping must all succeed.
                assertTrue(target.registerWithRelay(relayId, listOf("leak-svc")) { request ->
                    RelayProtocol.RelayResponse(request.requestId, request.targetPeerId, request.sourcePeerId, request.payload)
                })
                assertTrue(target.isRegisteredWithRelay())
                assertTrue(target.pingRelay(relayId) >= 0)
            } finally {
                // Closes the relay service before stopping its host.
                target.close()
                host.stop().get(10, TimeUnit.SECONDS)
            }
        }
    }
}
