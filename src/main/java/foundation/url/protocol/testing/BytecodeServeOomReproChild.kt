/*
 * Starts a child process that serves one registered service over TCP so that a parent test can
 * request its implementation JAR. The service's handler answers every call with a fixed map and
 * returns a generated byte array of the size given on the command line. The service is registered
 * in a [LocalServiceRegistry] with a broadcaster that does nothing. The registry is wrapped in a
 * [ServiceRoutingHandler] and served by a [TcpServer]. After the server starts, the process prints
 * its port and stays alive so the parent can connect.
 */
package foundation.url.protocol.testing

import foundation.url.protocol.LocalServiceRegistry
import foundation.url.protocol.ServiceBroadcaster
import foundation.url.protocol.ServiceHandler
import foundation.url.protocol.ServiceRegistrationConfig
import foundation.url.protocol.ServiceRegistrationImpl
import foundation.url.protocol.ServiceRoutingHandler
import foundation.url.protocol.TcpServer
import foundation.url.protocol.TurnServerInfo

import java.net.ServerSocket

/**
 * Spawned child for the bytecode-serving OOM reproduction test.
 *
 * Goes through the actual serving path: a real [LocalServiceRegistry] wired to a real
 * [ServiceRoutingHandler]/[TcpServer], with an implementation JAR of the requested size
 * attached to the registered service handler.
 *
 * Reads the JAR size in bytes from args[0]. Prints "READY port=<port>" once listening.
 */
object BytecodeServeOomReproChild {
    @JvmStatic
    fun main(args: Array<String>) {
        // args[0] must be present and parse as an Int, or main throws before anything is served.
        val jarSizeBytes = args[0].toInt()
        val implJar = makeImplJar(jarSizeBytes)
        // Every request path gets the same reply, and each JAR request returns the same array
        // instance rather than a new copy.
        val handler = object : ServiceHandler {
            override suspend fun handleRequest(
                path: String,
                params: Map<String, Any?>,
                metadata: Map<String, String>
            ): Any? = mapOf("ok" to true)

            override fun getImplementationJar(): ByteArray = implJar
            override fun getImplementationClassName(): String = IMPL_CLASS_NAME
        }
        // Announcements report 0 and withdrawals are ignored, so registration never reaches a
        // network.
        val broadcaster = object : ServiceBroadcaster {
            override fun broadcastAnnouncementAtTimestamp(
                serviceUrl: String,
                serviceIdentifier: String,
                providerPeerId: String,
                providerMultiaddresses: List<String>,
                stunAddresses: List<String>,
                turnServers: List<TurnServerInfo>,
                metadata: Map<String, String>,
                ttl: Int,
                timestamp: Long
            ): Int = 0

            override fun broadcastWithdrawalAtTimestamp(
                serviceUrl: String,
                serviceIdentifier: String,
                providerPeerId: String,
                timestamp: Long
            ) {}
        }
        val registry = LocalServiceRegistry().apply {
            register(
                ServiceRegistrationImpl(
                    serviceUrl = "url://$SERVICE_IDENTIFIER/",
                    serviceIdentifier = SERVICE_IDENTIFIER,
                    localPeerId = "QmBytecodeServeOomTestPeer",
                    isLocalOnly = false,
                    handler = handler,
                    config = ServiceRegistrationConfig(),
                    broadcaster = broadcaster
                )
            )
        }
        val routingHandler = ServiceRoutingHandler(registry)
        // Grab a free port by briefly binding an ephemeral socket.
        val port = ServerSocket(0).use { it.localPort }
        val server = TcpServer.withHandler(port, routingHandler)
        server.start()
        // The parent reads the port from this line, and the flush pushes it out immediately
        // instead of leaving it buffered.
        println("READY port=$port")
        System.out.flush()

        // Holds the main thread for 900 000 ms, which is 15 minutes, while the server handles
        // requests.
        Thread.sleep(900_000)
    }

    fun makeImplJar(sizeBytes: Int): ByteArray {
        val data = ByteArray(sizeBytes)
        // Each byte is (i * 31 + 7) mod 251, so values stay in 0..250; for example, i = 0 gives 7
        // and i = 8 gives 255 mod 251 = 4.
        for (i in 0 until sizeBytes) data[i] = ((i * 31 + 7) % 251).toByte()
        return data
    }

    const val SERVICE_IDENTIFIER = "test.bytecode.serve"
    const val IMPL_CLASS_NAME = "com.example.MyServiceImpl"
}
