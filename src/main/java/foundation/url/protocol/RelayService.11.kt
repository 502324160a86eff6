package foundation.url.protocol

import community.kotlin.clocks.simple.Clock
import io.libp2p.core.Host
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class RelayService(
    internal val host: Host,
    private val clock: Clock
) : AutoCloseable {

    private var gossipHandler: GossipHandler? = null

    private val responseChunkFetchHeader: String = RelayProtocol.RESPONSE_CHUNK_FETCH_HEADER
    private val responseChunkSeqHeader: String = RelayProtocol.RESPONSE_CHUNK_SEQ_HEADER
    private val responseChunkSupportHeader: String = RelayProtocol.RESPONSE_CHUNK_SUPPORT_HEADER

    private val closed = AtomicBoolean(false)

    private val registeredPeers = ConcurrentHashMap<String, RegisteredPeer>()
    private val routingTable = RoutingTable(maxEntries = 1000)
    private val cachedServiceAnnouncements = ConcurrentHashMap<String, JSONObject>()

    private var relayConnection: RelayConnection? = null
    private var requestHandler: ((RelayProtocol.RelayRequest) -> RelayProtocol.RelayResponse)? = null
    private var registeredRelayPeerId: String? = null
    private var registeredServices: List<String> = emptyList()
    private var connectedRelayPeerId: String? = null
    private var reconnectAttempts = 0

    private val baseReconnectDelayMs: Long = 1000L
    private val maxReconnectDelayMs: Long = 60000L
    private var currentReconnectDelayMs: Long = baseReconnectDelayMs
    private val maxSameRelayAttempts = 3
    private var consecutiveSameRelayFailures = 0
    private var alternativeRelaySelector: (() -> PeerInfo?)? = null

    private val executor: ScheduledExecutorService = createBridgedExecutor(threadNamePrefix = "relay-service")
    private var keepaliveTask: ScheduledFuture<*>? = null
    private var reconnectionTask: ScheduledFuture<*>? = null
    private var listenerThread: Thread? = null
    private var listenerStopSignal: AtomicBoolean? = null
    private val taskLock = ReentrantLock()

    private val pendingRequests = ConcurrentHashMap<String, CompletableFuture<RelayProtocol.RelayResponse>>()
    private val pendingPings = ConcurrentHashMap<String, CompletableFuture<RelayProtocol.RelayPong>>()

    fun getPeerId(): String = host.peerId.toBase58()

    fun getRoutingTable(): RoutingTable = routingTable

    /**
     * registeredRelayPeerId is cleared first, so a reconnect run that has already started returns
     * early instead of registering again.
     */
    fun unregisterFromRelay() {
        registeredRelayPeerId = null
        stopKeepalive()
        stopReconnectionTask()
        relayConnection?.close()
        relayConnection = null
        connectedRelayPeerId = null
    }

    fun sendGossipMessage(gossipJson: JSONObject): Boolean {
        val connection = relayConnection
        if (connection != null) {
            return connection.sendMessage(gossipJson)
        }
        return false
    }

    fun forwardGossipToRegisteredPeers(message: JSONObject, excludePeerId: String? = null): Int {
        val json = message.toString()
        var forwarded = 0
        
        // Forward to every directly registered peer except the excluded one.
        for ((peerId, reg) in registeredPeers) {
            if (peerId == excludePeerId) continue
            
            try {
                // A null outgoingStream is skipped by the safe call but still counted as
                // forwarded. Only a write that throws is left out of the count.
                reg.outgoingStream?.writeString(json)
                forwarded++
            } catch (_: Exception) {}
        }
        
        return forwarded
    }

    /**
     * Schedules the next reconnection attempt, backing off exponentially on failure.
     */
    private fun scheduleNextReconnectAttempt() {
        // Each run schedules the next one itself, so the loop keeps going as long as the service
        // is open. The delay is read when the task is scheduled, so changes made during a run
        // apply to the next one. The replacement task is stored in reconnectionTask under
        // taskLock, so stopReconnectionTask and close cancel whichever run is current.
        reconnectionTask = executor.schedule({
            try {
                if (closed.get()) return@schedule
                
                val relayPeerId = registeredRelayPeerId ?: return@schedule
                val services = registeredServices
                val handler = requestHandler ?: return@schedule
                
                if (relayConnection == null) {
                    reconnectAttempts++
                    
                    var effectiveRelayPeerId = relayPeerId
                    
                    // After maxSameRelayAttempts (3) failures in a row, the alternative selector
                    // is tried. A selector result that is null or names the same relay keeps the
                    // current relay, and the failure count keeps growing.
                    if (consecutiveSameRelayFailures >= maxSameRelayAttempts) {
                        if (urlProtocolDebugLogging) {
                            println("[RELAY-DEBUG] $consecutiveSameRelayFailures consecutive failures to relay ${relayPeerId}, looking for alternative...")
                        }
                        
                        val alternativeRelay = alternativeRelaySelector?.invoke()
                        if (alternativeRelay != null && alternativeRelay.peerId != relayPeerId) {
                            if (urlProtocolDebugLogging) {
                                println("[RELAY-DEBUG] Found alternative relay: ${alternativeRelay.peerId}")
                            }
                            // Switching relays also resets the backoff. Registering with the new
                            // relay therefore starts at baseReconnectDelayMs and not at the grown
                            // delay.
                            registeredRelayPeerId = alternativeRelay.peerId
                            effectiveRelayPeerId = alternativeRelay.peerId
                            consecutiveSameRelayFailures = 0
                            currentReconnectDelayMs = baseReconnectDelayMs
                        } else {
                            if (urlProtocolDebugLogging) {
                                println("[RELAY-DEBUG] No alternative relay available, continuing with ${relayPeerId}")
                            }
                        }
                    }
                    
                    if (urlProtocolDebugLogging) {
                        println("[RELAY-DEBUG] Relay connection lost, attempting reconnect (attempt $reconnectAttempts, failures to same relay: $consecutiveSameRelayFailures, next delay: ${currentReconnectDelayMs}ms)")
                    }
                    
                    try {
                        val success = doRegisterWithRelay(effectiveRelayPeerId, services)
                        if (success) {
                            connectedRelayPeerId = effectiveRelayPeerId
                            if (urlProtocolDebugLogging) {
                                println("[RELAY-DEBUG] Successfully reconnected to relay $effectiveRelayPeerId")
                            }
                            currentReconnectDelayMs = baseReconnectDelayMs
                            reconnectAttempts = 0
                            consecutiveSameRelayFailures = 0
                        } else {
                            if (urlProtocolDebugLogging) {
                                println("[RELAY-DEBUG] Reconnect failed (registration rejected)")
                            }
                            // The delay doubles and is capped: 1000, 2000, 4000 ... 32000, then
                            // 60000 ms for every later attempt.
                            consecutiveSameRelayFailures++
                            currentReconnectDelayMs = minOf(currentReconnectDelayMs * 2, maxReconnectDelayMs)
                        }
                    } catch (e: Exception) {
                        if (urlProtocolDebugLogging) {
                            println("[RELAY-DEBUG] Reconnect failed: ${e.message}")
                        }
                        consecutiveSameRelayFailures++
                        currentReconnectDelayMs = minOf(currentReconnectDelayMs * 2, maxReconnectDelayMs)
                    }
                } else {
                    // While a connection exists, a run only resets the backoff state. The task
                    // keeps polling at baseReconnectDelayMs so that a lost connection is noticed
                    // within about a second.
                    currentReconnectDelayMs = baseReconnectDelayMs
                    consecutiveSameRelayFailures = 0
                }
                
                if (!closed.get()) {
                    taskLock.lock()
                    try {
                        scheduleNextReconnectAttempt()
                    } finally {
                        taskLock.unlock()
                    }
                }
            } catch (e: Exception) {
                if (urlProtocolDebugLogging) {
                    println("[RELAY-DEBUG] Error in reconnection task: ${e.message}")
                }
                if (!closed.get()) {
                    taskLock.lock()
                    try {
                        scheduleNextReconnectAttempt()
                    } finally {
                        taskLock.unlock()
                    }
                }
            }
        }, currentReconnectDelayMs, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    private fun stopKeepalive() {
        taskLock.lock()
        try {
            keepaliveTask?.cancel(true)
            keepaliveTask = null
        } finally {
            taskLock.unlock()
        }
    }

    private fun stopReconnectionTask() {
        taskLock.lock()
        try {
            reconnectionTask?.cancel(true)
            reconnectionTask = null
        } finally {
            taskLock.unlock()
        }
    }

    private fun stopListener() {
        taskLock.lock()
        try {
            listenerStopSignal?.set(true)
            listenerStopSignal = null
            listenerThread?.apply {
                interrupt()
                try {
                    // The join waits at most 1 s, so close and stop never block forever on a
                    // listener thread that ignores interrupt.
                    join(1000)
                } catch (_: InterruptedException) {
                    // The interrupt flag is set again so the caller can still see that it was
                    // interrupted.
                    Thread.currentThread().interrupt()
                }
            }
            listenerThread = null
        } finally {
            taskLock.unlock()
        }
    }

    private fun cleanupExpiredRegistrations() {
        val now = clock.currentTimeMillis()
        // The filter makes a snapshot first, so the removals below do not change the map while it
        // is being iterated. remove returning null skips a peer that was already removed by
        // someone else.
        val expired = registeredPeers.filter { it.value.expiresAt < now }
        for (peerId in expired.keys) {
            val peer = registeredPeers.remove(peerId)
            if (peer != null) {
                // Services are withdrawn before the neighbor and the stream are dropped. The
                // withdrawal gossip is sent through registeredPeers, and this peer has already
                // been removed from that map, so it does not get its own withdrawal.
                withdrawServicesForPeer(peerId, peer)
                routingTable.removeNeighbor(peerId)
                try {
                    peer.controller.close()
                } catch (_: Exception) {}
            }
        }
    }

    private fun withdrawServicesForPeer(peerId: String, registration: RegisteredPeer) {
        // The insertion-ordered set merges the services the peer advertised with cached
        // announcements naming it as provider. Each service is therefore withdrawn once, in a
        // stable order.
        val servicesToWithdraw = LinkedHashSet<String>()
        servicesToWithdraw.addAll(registration.advertisedServices)
        
        for ((serviceId, cachedJson) in cachedServiceAnnouncements) {
            val cachedProvider = cachedJson.optString("providerPeerId", "")
            if (cachedProvider == peerId) {
                servicesToWithdraw.add(serviceId)
            }
        }
        
        if (servicesToWithdraw.isEmpty()) return
        
        if (urlProtocolDebugLogging) {
            println("[RELAY] Broadcasting ${servicesToWithdraw.size} service withdrawal(s) for disconnected peer ${peerId.takeLast(8)}")
        }
        
        for (serviceIdentifier in servicesToWithdraw) {
            val cachedJson = cachedServiceAnnouncements[serviceIdentifier]
            val serviceUrl = if (cachedJson != null && cachedJson.optString("providerPeerId") == peerId) {
                cachedJson.optString("serviceUrl", "url://$serviceIdentifier/")
            } else {
                "url://$serviceIdentifier/"
            }
            
            val withdrawal = GossipProtocol.ServiceWithdrawal(
                GossipProtocol.nextMessageId(),
                serviceUrl,
                serviceIdentifier,
                peerId,
                clock.currentTimeMillis()
            )
            
            recordServiceWithdrawal(serviceIdentifier, peerId, withdrawal.timestamp)
            gossipHandler?.onServiceWithdrawal(withdrawal)
            // The withdrawn peer is excluded when forwarding. It returns 0 recipients when no
            // other peers are registered.
            forwardGossipToRegisteredPeers(withdrawal.toJson(), excludePeerId = peerId)
        }
    }

    private fun isPubliclyRoutable(): Boolean {
        val listenAddresses = host.listenAddresses()
        val effectiveAddresses = PublicAddressDiscovery.getEffectiveAddresses(
            listenAddresses,
            getPeerId()
        )
        // One non-private effective address is enough to count as publicly routable. An empty
        // address list gives false.
        return effectiveAddresses.any { !isPrivateAddress(it) }
    }

    /**
     * This is a plain substring test. 172.16 to 172.31 are listed one by one because the 172
     * private block covers only those second octets.
     */
    private fun isPrivateAddress(multiaddr: String): Boolean {
        return multiaddr.contains("/ip4/127.") ||
            multiaddr.contains("/ip4/10.") ||
            multiaddr.contains("/ip4/192.168.") ||
            multiaddr.contains("/ip4/172.16.") ||
            multiaddr.contains("/ip4/172.17.") ||
            multiaddr.contains("/ip4/172.18.") ||
            multiaddr.contains("/ip4/172.19.") ||
            multiaddr.contains("/ip4/172.20.") ||
            multiaddr.contains("/ip4/172.21.") ||
            multiaddr.contains("/ip4/172.22.") ||
            multiaddr.contains("/ip4/172.23.") ||
            multiaddr.contains("/ip4/172.24.") ||
            multiaddr.contains("/ip4/172.25.") ||
            multiaddr.contains("/ip4/172.26.") ||
            multiaddr.contains("/ip4/172.27.") ||
            multiaddr.contains("/ip4/172.28.") ||
            multiaddr.contains("/ip4/172.29.") ||
            multiaddr.contains("/ip4/172.30.") ||
            multiaddr.contains("/ip4/172.31.") ||
            multiaddr.contains("/ip6/::1") ||
            multiaddr.contains("/ip6/fe80:") ||
            multiaddr.contains("/ip4/0.0.0.0")
    }

    override fun close() {
        // compareAndSet makes close idempotent. Only the first caller runs the teardown, and later
        // or concurrent calls return at once.
        if (!closed.compareAndSet(false, true)) {
            return
        }
        
        // Tasks are cancelled before pending futures are failed. This stops a running keepalive or
        // reconnect from registering new pending entries or a new connection while they are
        // drained.
        taskLock.lock()
        try {
            keepaliveTask?.cancel(true)
            keepaliveTask = null
            reconnectionTask?.cancel(true)
            reconnectionTask = null
        } finally {
            taskLock.unlock()
        }
        
        // One shared exception instance completes every waiting ping and request, so callers
        // blocked on them wake with an error instead of hanging.
        val closedError = RelayException("RelayService closed")
        pendingPings.values.forEach { future ->
            future.completeExceptionally(closedError)
        }
        pendingPings.clear()
        
        pendingRequests.values.forEach { future ->
            future.completeExceptionally(closedError)
        }
        pendingRequests.clear()
        
        relayConnection?.close()
        relayConnection = null
        connectedRelayPeerId = null

        for (reg in registeredPeers.values) {
            try {
                reg.controller.close()
            } catch (_: Exception) {}
        }
        registeredPeers.clear()

        taskLock.lock()
        try {
            listenerStopSignal?.set(true)
            listenerStopSignal = null
            listenerThread?.apply {
                interrupt()
                try {
                    join(1000)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
            listenerThread = null
        } finally {
            taskLock.unlock()
        }

        // Shut down the executor so its keepalive/reconnect tasks stop rescheduling,
        // then wait a bounded time for running tasks. A task parked on a
        // non-interruptible wait is not unblocked by shutdownNow and runs until
        // its own timeout fires.
        executor.shutdownNow()
        try {
            // Waits at most 5 s. An interrupt here gives up the wait but sets the interrupt flag
            // again.
            val terminated = executor.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS)
            if (!terminated) {
                System.err.println("RelayService.close(): executor did not terminate within 5 seconds of shutdownNow(); a keepalive/reconnect task is parked on a non-interruptible wait. Its daemon worker threads will exit when that wait's own timeout fires.")
            }
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Bytes are read up to '\n' and each one becomes a char (Latin-1 style), not UTF-8 decoded.
     * The '\n' is consumed. Input that ends without '\n' returns null and leaves idx at the end.
     */
    private fun nextLine(idx: Ref.IntRef, rawPayload: ByteArray): String? {
        val sb = StringBuilder()
        while (idx.element < rawPayload.size && rawPayload[idx.element] != '\n'.code.toByte()) {
            sb.append((rawPayload[idx.element].toInt() and 0xFF).toChar())
            idx.element++
        }
        if (idx.element >= rawPayload.size) return null
        idx.element++
        return sb.toString()
    }

    private class ParsedResponseChunk(
        val transferId: String,
        val seq: Int,
        val total: Int,
        val data: ByteArray
    )

    /**
     * The fetch carries the caller's headers plus the chunk headers. The plus operator lets the
     * chunk headers override any caller headers with the same keys.
     */
    private fun buildChunkFetch(
        targetPeerId: String,
        path: String,
        headers: Map<String, String>,
        firstChunk: ParsedResponseChunk,
        seq: Int
    ): RelayProtocol.RelayRequest {
        return RelayProtocol.RelayRequest(
            messageId = RelayProtocol.nextMessageId(),
            sourcePeerId = getPeerId(),
            targetPeerId = targetPeerId,
            method = "",
            path = path,
            headers = headers + mapOf(
                responseChunkSupportHeader to "true",
                responseChunkFetchHeader to firstChunk.transferId,
                responseChunkSeqHeader to seq.toString()
            )
        )
    }

    private fun sendChunkFetch(
        connection: RelayConnection,
        targetPeerId: String,
        path: String,
        headers: Map<String, String>,
        firstChunk: ParsedResponseChunk,
        seq: Int
    ) {
        val fetchRequest = RelayProtocol.RelayRequest(
            messageId = RelayProtocol.nextMessageId(),
            sourcePeerId = getPeerId(),
            targetPeerId = targetPeerId,
            method = "",
            path = path,
            headers = headers + mapOf(
                responseChunkSupportHeader to "true",
                responseChunkFetchHeader to firstChunk.transferId,
                responseChunkSeqHeader to seq.toString()
            )
        )
        connection.sendMessage(fetchRequest.toJson())
    }
}

class RegisteredPeer(
    val peerId: String,
    val advertisedServices: List<String>,
    val registeredAt: Long,
    val expiresAt: Long,
    val controller: StreamController,
    var incomingStream: StreamController? = null,
    var outgoingStream: StreamController? = null,
    var registeredVia: String = RelayProtocol.REGISTERED_VIA_RELAY,
    var directAddress: String? = null,
    var lastSuccessfulDeliveryMethod: String? = null
)
