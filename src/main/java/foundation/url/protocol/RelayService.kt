package foundation.url.protocol

import community.kotlin.clocks.simple.Clock
import io.libp2p.core.Host
import java.net.InetSocketAddress
import java.nio.channels.AsynchronousSocketChannel
import java.nio.channels.CompletionHandler
import java.util.concurrent.CompletableFuture

/**
 * Relay service for Relay/NAT traversal.
 *
 * Enables nodes behind NAT to be reachable by connecting to a public relay
 * server. The relay forwards connections using circuit relay protocol.
 */

internal fun RelayMessageSender.matchesStreamSender(sender: RelayMessageSender): Boolean {
    // A sender matches either itself or an ack-gated wrapper around it, so lookups by the inner
    // sender still find the wrapped one.
    return this === sender ||
        (this is AckGatedRelayMessageSender && wraps(sender))
}

/**
 * Probe if an address is directly reachable using a normal TCP socket.
 *
 * @param multiaddr The multiaddress to probe (must contain /ip4/, /ip6/, /dns/, /dns4/ or /dns6/ and /tcp/)
 * @param timeoutMs Connection timeout in milliseconds
 * @return CompletableFuture that completes with true if reachable, false otherwise
 */
internal fun probeReachableAsync(
    multiaddr: String,
    timeoutMs: Int,
    clock: Clock,
): CompletableFuture<Boolean> {
    // Parse multiaddr to extract host and port
    // Format: /ip4/203.0.113.4/tcp/10001 or /ip6/2001:db8::1/tcp/10001
    val parts = multiaddr.split("/").filter { it.isNotEmpty() }

    val hostIdx = parts.indexOfFirst { it == "ip4" || it == "ip6" || it == "dns" || it == "dns4" || it == "dns6" }
    val tcpIdx = parts.indexOf("tcp")

    if (hostIdx < 0 || hostIdx + 1 >= parts.size || tcpIdx < 0 || tcpIdx + 1 >= parts.size) {
        return CompletableFuture.completedFuture(false)
    }
    val host = parts[hostIdx + 1]
    // A non-numeric port such as "/tcp/abc" yields false rather than throwing.
    val port = parts[tcpIdx + 1].toIntOrNull() ?: return CompletableFuture.completedFuture(false)

    val channel = try {
        AsynchronousSocketChannel.open()
    } catch (_: Exception) {
        return CompletableFuture.completedFuture(false)
    }
    val result = CompletableFuture<Boolean>()
    // Registered before connecting so the channel is closed on every outcome: connect, failure or
    // timeout.
    result.whenComplete { _, _ ->
        try {
            channel.close()
        } catch (_: Exception) {
        }
    }
    try {
        channel.connect(
            InetSocketAddress(host, port),
            null,
            object : CompletionHandler<Void?, Any?> {
                override fun completed(unused: Void?, attachment: Any?) {
                    result.complete(true)
                }

                override fun failed(exc: Throwable, attachment: Any?) {
                    result.complete(false)
                }
            },
        )
    } catch (_: Exception) {
        // connect can throw synchronously, for example on an unresolved host; that counts as
        // unreachable.
        result.complete(false)
    }
    // Whichever of the connect callback or this timer completes first wins; later complete calls
    // are ignored.
    val timeout = clock.schedule(clock.currentTimeMillis() + timeoutMs) { result.complete(false) }
    // Cancels the timer once the result is settled, so a fast connect leaves no pending task on
    // the clock.
    result.whenComplete { _, _ -> clock.unschedule(timeout) }
    return result
}

/**
 * Addresses to register for this node: the effective public addresses, or loopback
 * addresses on the listening TCP ports when none are known.
 */
internal fun ownRegistrationMultiaddresses(host: Host, peerId: String): List<String> {
    val effective = PublicAddressDiscovery.getEffectiveAddresses(host.listenAddresses(), peerId)
    if (effective.isNotEmpty()) return effective
    return host.listenAddresses()
        .mapNotNull { addr ->
            val portMatch = Regex("/tcp/(\\d+)").find(addr.toString())
            // Only the TCP port is kept; every listener is re-expressed on IPv4 loopback, and
            // distinct drops ports repeated across listeners.
            portMatch?.groupValues?.get(1)?.let { "/ip4/127.0.0.1/tcp/$it/p2p/$peerId" }
        }
        .distinct()
}

/**
 * With no known relay address the result is "/p2p/<relay>/p2p-circuit/p2p/<target>", carrying no
 * transport part.
 */
internal fun circuitRelayAddress(host: Host, relayPeerId: String, targetPeerId: String): String {
    val relayFullAddr = PublicAddressDiscovery.getEffectiveAddresses(host.listenAddresses(), relayPeerId)
        .firstOrNull().orEmpty()
    // Remove /p2p/<relay-id> from end if present (prevents double /p2p/ segments)
    val relayBaseAddr = relayFullAddr.replace(Regex("/p2p/[^/]+$"), "")
    // Build circuit multiaddr: /ip4/.../tcp/port/p2p/<relay-id>/p2p-circuit/p2p/<target-id>
    return if (relayBaseAddr.isNotEmpty()) {
        "$relayBaseAddr/p2p/$relayPeerId/p2p-circuit/p2p/$targetPeerId"
    } else {
        // Fallback: relay peer ID only, without a transport address
        "/p2p/$relayPeerId/p2p-circuit/p2p/$targetPeerId"
    }
}
