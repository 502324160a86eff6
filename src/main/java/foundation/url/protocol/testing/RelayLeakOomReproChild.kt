/*
 * Starts a relay-enabled libp2p host on a loopback port, prints its peer id and address, then
 * idles for fifteen minutes. The host takes the deferred handler first, and the relay service,
 * built from the started host, is attached to that handler afterward.
 */
package foundation.url.protocol.testing

import foundation.url.protocol.DeferredRelayHandler
import foundation.url.protocol.Libp2pHostFactory
import foundation.url.protocol.PeerRegistry
import foundation.url.protocol.RelayConfig
import foundation.url.protocol.RelayService

import java.util.concurrent.TimeUnit

object RelayLeakOomReproChild {

    @JvmStatic
    fun main(args: Array<String>) {
        val seed = args.firstOrNull() ?: "relay-oom-repro-child"
        val deferredHandler = DeferredRelayHandler()
        // Port 0 lets the OS choose a free port, which is read back from listenAddresses.
        val host = Libp2pHostFactory.createHostWithDeferredRelay(
            listenAddresses = listOf("/ip4/127.0.0.1/tcp/0"),
            relayHandler = deferredHandler,
            keyPair = Libp2pHostFactory.generateKeyFromSeed(seed)
        )
        host.start().get(10, TimeUnit.SECONDS)

        val peerRegistry = PeerRegistry.inMemory()
        val relayService = RelayService(
            host = host,
            peerRegistry = peerRegistry,
            config = RelayConfig(
                enableRelay = true
            )
        )
        deferredHandler.setRelayService(relayService)
        relayService.start()

        println("READY peerId=${host.peerId.toBase58()} addr=${host.listenAddresses().first()}")
        // Flush so the READY line leaves any output buffer before the sleep.
        System.out.flush()
        // 900,000 ms is fifteen minutes.
        Thread.sleep(900_000)
    }
}
