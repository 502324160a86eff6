package foundation.url.protocol.testing

import foundation.url.protocol.EffectPropagator
import foundation.url.protocol.Libp2pHostFactory
import foundation.url.protocol.Libp2pRpcProtocol
import foundation.url.protocol.RpcRequestHandler

import io.libp2p.core.Host

import java.lang.management.ManagementFactory
import java.util.concurrent.TimeUnit

/**
 * A libp2p RPC victim host for the churn-drop OOM reproduction, answering every request
 * with "ok" and heartbeating its own heap usage.
 *
 * Optional args[0] is the key seed. Prints `READY peerId=.. addr=..` once listening, then
 * `HEAP usedMb=..` every second.
 */
object ChurnDropOomVictim {
    @JvmStatic
    fun main(args: Array<String>) {
        // Silences the simple logger so stdout carries only the READY and HEAP lines the parent
        // parses.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "off")
        // The same seed yields the same key, and so the same peer ID, across runs.
        val seed = if (args.isNotEmpty()) args[0] else "churndrop-oom-victim"
        val handler = object : RpcRequestHandler {
            override suspend fun handleRequest(
                request: Libp2pRpcProtocol.RpcRequest,
                effectHandler: EffectPropagator
            ): Libp2pRpcProtocol.RpcResponse {
                return Libp2pRpcProtocol.RpcResponse(request.id, "ok", null)
            }
        }

        val privateKey = Libp2pHostFactory.generateKeyFromSeed(seed)
        val host: Host = Libp2pHostFactory.createServerHost(
            listenAddresses = listOf("/ip4/127.0.0.1/tcp/0"),
            requestHandler = handler,
            keyPair = privateKey
        )
        host.start().get(20, TimeUnit.SECONDS)
        // Port 0 means the OS picks the port, so the real one is known only after start.
        val addr = host.listenAddresses().first()
        println("READY peerId=${host.peerId.toBase58()} addr=$addr")
        System.out.flush()

        // Heap heartbeat, once per second, until the thread is interrupted.
        val mem = ManagementFactory.getMemoryMXBean()

        Thread {
            while (true) {
                val usage = mem.heapMemoryUsage
                // Integer division truncates, so 1.9 MiB prints as 1.
                println("HEAP usedMb=${usage.used / (1024 * 1024)}")
                System.out.flush()
                try {
                    // An interrupt ends the loop. Because the thread is a daemon, it also stops
                    // when main returns.
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    break
                }
            }
        }.apply { isDaemon = true; start() }

        // Keeps the host and heartbeat running for 15 minutes, after which main returns.
        Thread.sleep(900_000)
    }
}
