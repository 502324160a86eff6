package foundation.url.protocol

import community.kotlin.clocks.simple.Clock
import foundation.url.protocol.RelayProtocol.RelayKeepalive
import foundation.url.protocol.RelayProtocol.RelayPing
import foundation.url.protocol.RelayProtocol.RelayPong
import foundation.url.protocol.RelayProtocol.RelayResponse
import io.libp2p.core.Host
import io.libp2p.core.PeerId
import io.libp2p.core.StreamPromise
import io.libp2p.core.multiformats.Multiaddr
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * RelayService connects to a relay entry point and keeps the relay connection alive.
 */
class RelayService(
    private val host: Host,
    private val config: RelayConfig,
    private val onionAddresses: List<String>,
    private val circuitAddresses: List<String> = emptyList(),
    private val localAddresses: List<String> = emptyList(),
    private val hostingEntryPointMultiaddrs: List<String> = emptyList(),
    private val clock: Clock = SystemTimeClock()
) : AutoCloseable {

    private var gossipHandler: GossipHandler? = null

    private val closed = AtomicBoolean(false)
    private val registeredPeers = ConcurrentHashMap<String, RegisteredPeer>()
    private val routingTable = RoutingTable()

    private var relayConnection: RelayConnection? = null

    /** Background scheduler for keepalive. */
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "RelayService").apply { isDaemon = true }
    }

    /** Scheduled keepalive task. */
    private var keepaliveTask: ScheduledFuture<*>? = null

    private var connectedRelayPeerId: String? = null

    /** Lock for keepalive task management. */
    private val taskLock = ReentrantLock()

    private val pendingRequests = ConcurrentHashMap<String, CompletableFuture<RelayResponse>>()
    private val pendingPings = ConcurrentHashMap<String, CompletableFuture<RelayPong>>()

    private var consecutiveKeepaliveFailures = 0
    private val maxConsecutiveKeepaliveFailures = 3

    /**
     * Find the RelayMessageSender for a peer by routing table lookup.
     *
     * Checks registered peers first (direct connections), then relay connection,
     * then the routing table.
     *
     * @param peerId The peer ID to look up
     * @return The controller for the peer
     */
    private fun findControllerForPeer(peerId: String): RelayMessageSender {
        // 1. Check registered peers (direct connections)
        registeredPeers[peerId]?.controller?.let { return it }

        // 2. Check relay connection (if peer is the relay entry point)
        relayConnection?.let { conn ->
            if (conn.relayPeerId == peerId) {
                // This cast throws ClassCastException if the relay controller is not a
                // RelayMessageSender.
                return conn.controller as RelayMessageSender
            }
        }

        // 3. Check routing table for neighbor connections
        return routingTable.getNeighborController(peerId)
    }

    /**
     * Handle relay response by completing the matching pending request.
     */
    internal fun handleRelayResponse(response: RelayResponse) {
        // A response with no matching pending request id is silently dropped. Removing entries is
        // left to the waiting side.
        pendingRequests[response.requestId]?.complete(response)
    }

    /**
     * Handle ping message.
     *
     * Sends a pong back to the ping originator and refreshes the first registration owned by
     * this controller.
     */
    internal fun handlePing(ping: RelayPing, controller: RelayMessageSender) {
        val pong = RelayPong.fromPing(ping)
        // Send pong response
        controller.sendMessage(pong.toJson())
        // Update last seen time for the peer registered on this controller
        for ((peerId, registration) in registeredPeers) {
            // Registrations are compared by controller identity, not equality, so only the
            // registration bound to this exact stream is refreshed. The loop breaks after the
            // first match, so at most one registration is updated per ping.
            if (registration.controller === controller) {
                // Expiry is reset relative to now. With registrationTimeoutMs = 60000 and now =
                // 1000, expiresAtMs becomes 61000.
                registeredPeers[peerId] = registration.copy(
                    lastSeenMs = clock.currentTimeMillis(),
                    expiresAtMs = clock.currentTimeMillis() + config.registrationTimeoutMs
                )
                gossipHandler?.onPeerKeepaliveSuccess(peerId)
                break
            }
        }
    }

    /**
     * Handle keepalive signal by refreshing the sender's registration.
     */
    internal fun handleKeepalive(keepalive: RelayKeepalive) {
        // A keepalive for an unregistered peer is ignored, so it never creates a registration. The
        // copy-and-put is not atomic with respect to concurrent removal.
        registeredPeers[keepalive.peerId]?.let { registration ->
            registeredPeers[keepalive.peerId] = registration.copy(
                lastSeenMs = clock.currentTimeMillis(),
                expiresAtMs = clock.currentTimeMillis() + config.registrationTimeoutMs
            )
            gossipHandler?.onPeerKeepaliveSuccess(keepalive.peerId)
        }
    }

    /**
     * Connect to a relay peer and open a stream.
     *
     * Uses a two-path strategy:
     * 1. **Fast path**: If a libp2p connection already exists to the relay peer, open a stream
     *    directly over it.
     * 2. **Slow path**: Otherwise, probe and dial all usable direct multiaddresses of the peer
     *    in parallel; the first stream to open wins.
     *
     * @param peer Bootstrap peer to connect to
     * @return RelayConnection to the peer
     * @throws TimeoutException if no address connects within the handshake budget
     */
    private fun connectToRelay(peer: BootstrapPeer): RelayConnection {
        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] connectToRelay called, peer=${peer.peerId}, addresses=${peer.multiaddresses}")
        val remotePeerId = PeerId.fromBase58(peer.peerId)

        // Fast path: reuse existing libp2p connection if available
        try {
            // An existing connection is matched by comparing the remote peer id in its secure
            // session with the bootstrap peer's base58 id.
            val existingConn = host.network.connections.firstOrNull { conn ->
                conn.secureSession().remoteId.toBase58() == peer.peerId
            }
            if (existingConn != null) {
                val addr = existingConn.remoteAddress()
                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Fast path: found existing connection to ${peer.peerId} at $addr")
                val fastStartTime = System.currentTimeMillis()
                val streamFuture = host.newStream<Any>(
                    listOf("/urlresolver-relay/1.0.0"),
                    remotePeerId,
                    addr
                )
                // The fast path waits at most 3 seconds for the stream. A timeout or any other
                // error is caught below and falls back to dialing addresses.
                val controller = streamFuture.controller.get(3, TimeUnit.SECONDS) as RelayStreamController
                val fastElapsed = System.currentTimeMillis() - fastStartTime
                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Fast path: opened relay stream in ${fastElapsed}ms")
                return RelayConnection(peer.peerId, controller)
            } else {
                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Fast path: no existing connection to ${peer.peerId}")
            }
        } catch (e: Exception) {
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Fast path failed (falling back to slow path): ${e.message}")
            // Fall through to slow path
        }

        // Slow path: dial the peer's multiaddresses.
        //
        // Filter out dead multiaddresses:
        // - `/ip6/::/` and `/ip4/0.0.0.0/` are wildcard listen addresses, not dialable
        // - Circuit-relay addresses (`/p2p-circuit/`) would need a relay to reach
        val addresses = peer.multiaddresses
            .filter { it.isNotBlank() }
            .filter { !it.contains("/ip6/::/") && !it.contains("/ip4/0.0.0.0/") }
            .filter { !it.contains("/p2p-circuit/") } // Avoid relay-through-relay recursion

        // After filtering, an empty list means there is nothing to dial. The call then fails fast
        // with IllegalArgumentException instead of waiting out the 30s budget.
        require(addresses.isNotEmpty()) {
            "Peer ${peer.peerId} has no usable direct multiaddresses " +
                "(had ${peer.multiaddresses.size} total, all circuit-relay or wildcard)"
        }

        // Each address gets its own 2000 ms reachability probe before dialing. The 30 s
        // connectionTimeout caps the wait for the whole parallel race, not each address.
        val reachabilityTimeoutMs = 2000
        val connectionTimeout = 30L
        if (urlProtocolDebugLogging) {
            println(
                "[RELAY-DEBUG] Slow path: dialing ${addresses.size} addresses " +
                    "(reachability ${reachabilityTimeoutMs}ms, handshake budget ${connectionTimeout}s)"
            )
        }

        val startTime = System.currentTimeMillis()
        val winner = AtomicReference<RelayConnection?>(null)
        val firstError = AtomicReference<Throwable?>(null)
        val pending = AtomicInteger(addresses.size)
        val resultReady = CompletableFuture<RelayConnection>()
        val winnerStream = AtomicReference<StreamPromise<*>?>(null)

        val attemptFutures = addresses.map { address ->
            val streamHolder = AtomicReference<StreamPromise<*>?>(null)
            // One reachability budget is enforced before each dial.
            val attempt = probeReachableAsync(address, reachabilityTimeoutMs, clock).thenCompose { reachable ->
                if (!reachable) {
                    CompletableFuture.failedFuture<RelayConnection>(
                        IllegalStateException("$address not reachable within ${reachabilityTimeoutMs}ms")
                    )
                } else {
                    val stream = host.newStream<Any>(
                        listOf("/urlresolver-relay/1.0.0"),
                        remotePeerId,
                        Multiaddr(address)
                    )
                    streamHolder.set(stream)
                    stream.controller.thenApply { RelayConnection(peer.peerId, it as RelayStreamController) }
                }
            }
            attempt.whenComplete { conn, error ->
                if (error == null && conn != null) {
                    // compareAndSet lets exactly one successful attempt become the result. A
                    // connection that finishes later loses here and is closed straight away.
                    if (winner.compareAndSet(null, conn)) {
                        // The winning stream is recorded before resultReady completes. Otherwise
                        // the cleanup hook below could see no winner yet and close the winning
                        // stream.
                        winnerStream.set(streamHolder.get())
                        resultReady.complete(conn)
                    } else {
                        // Another address already won; drop this connection
                        try {
                            conn.close()
                        } catch (e: Exception) {
                        }
                    }
                } else if (error != null) {
                    firstError.compareAndSet(null, error)
                    if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Slow path: $address failed: ${error.message}")
                }
                // The last attempt to finish reports failure if nothing has won
                if (pending.decrementAndGet() == 0) {
                    // Only the last attempt to finish gets here, so this fires once. If a stream
                    // already won, resultReady is complete and this call has no effect.
                    resultReady.completeExceptionally(
                        firstError.get()
                            ?: IllegalStateException("No relay address of ${peer.peerId} connected (tried ${addresses.size})")
                    )
                }
            }
            // Once a result is settled, close this attempt's stream unless it won
            resultReady.whenComplete { _, _ ->
                val stream = streamHolder.get()
                if (stream != null && stream !== winnerStream.get()) {
                    // Losing attempts' streams are closed once they resolve, so a late-opening
                    // stream is not left dangling. The winning stream is skipped by identity.
                    stream.stream.thenAccept { it.close() }
                }
            }
            attempt
        }

        return try {
            resultReady.get(connectionTimeout, TimeUnit.SECONDS).also {
                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Slow path: successfully connected in ${System.currentTimeMillis() - startTime}ms")
            }
        } catch (e: TimeoutException) {
            // Prevent any still-running dial from returning a stream after registration has failed.
            resultReady.completeExceptionally(e)
            winner.getAndSet(null)?.let {
                try {
                    it.close()
                } catch (e1: Exception) {
                }
            }
            // Dials still running after the timeout are given a completion hook. Any connection
            // they produce later is closed rather than leaked.
            attemptFutures.forEach { attempt ->
                attempt.whenComplete { conn, _ ->
                    conn?.let {
                        try {
                            it.close()
                        } catch (e1: Exception) {
                        }
                    }
                }
            }
            throw e
        } catch (e: ExecutionException) {
            // The underlying dial or probe error is rethrown rather than the wrapper. This is
            // usually the first failure recorded across all addresses.
            throw e.cause ?: e
        }
    }

    private fun startKeepalive(connection: RelayConnection) {
        taskLock.withLock {
            // The streak is reset for each new connection so that failures from a previous
            // connection don't carry over.
            consecutiveKeepaliveFailures = 0
            // The first ping is sent one full interval after start, not immediately.
            keepaliveTask = executor.scheduleAtFixedRate(
                {
                    try {
                        // Once closed, or after the connection has been replaced, each tick does
                        // nothing. The task itself keeps running until cancelled elsewhere.
                        if (!closed.get() && relayConnection == connection) {
                            // Ping/pong round-trip: verify the control controller is alive
                            val pingId = UUID.randomUUID().toString()
                            val ping = RelayPing(pingId)
                            val pongFuture = CompletableFuture<RelayPong>()
                            // The pong future is registered before sending, so a fast pong can
                            // always find it. The finally block removes it whether the wait
                            // succeeded or failed.
                            pendingPings[pingId] = pongFuture
                            try {
                                // Send ping on the persistent control connection controller
                                connection.sendMessage(ping.toJson())
                                // Wait for pong within 2/3 of keepalive interval
                                val pongTimeoutMs = config.keepaliveIntervalMs * 2 / 3
                                pongFuture.get(pongTimeoutMs, TimeUnit.MILLISECONDS)
                                // Any successful round-trip resets the streak, so only 3 failures
                                // in a row mark the connection dead.
                                consecutiveKeepaliveFailures = 0
                            } catch (e: TimeoutException) {
                                consecutiveKeepaliveFailures++
                                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Keepalive ping timeout ($consecutiveKeepaliveFailures/$maxConsecutiveKeepaliveFailures)")
                                if (consecutiveKeepaliveFailures >= maxConsecutiveKeepaliveFailures) {
                                    if (urlProtocolDebugLogging) println("[RELAY-DEBUG] $maxConsecutiveKeepaliveFailures consecutive keepalive failures - marking connection dead")
                                    // The reset happens only if this task's connection is still
                                    // current. A newer connection installed meanwhile is not
                                    // cleared by a stale task.
                                    if (relayConnection == connection) {
                                        relayConnection = null
                                        connectedRelayPeerId = null
                                    }
                                }
                            } finally {
                                pendingPings.remove(pingId)
                            }
                        }
                    } catch (e: Exception) {
                        // Send errors and other failures, such as ExecutionException from the pong
                        // wait, count toward the same consecutive-failure limit as timeouts.
                        consecutiveKeepaliveFailures++
                        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Keepalive failed ($consecutiveKeepaliveFailures/$maxConsecutiveKeepaliveFailures): ${e.message}")
                        if (consecutiveKeepaliveFailures >= maxConsecutiveKeepaliveFailures && relayConnection == connection) {
                            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] $maxConsecutiveKeepaliveFailures consecutive keepalive failures - marking connection dead")
                            relayConnection = null
                            connectedRelayPeerId = null
                        }
                    }
                },
                config.keepaliveIntervalMs,
                config.keepaliveIntervalMs,
                TimeUnit.MILLISECONDS
            )
        }
    }

}
