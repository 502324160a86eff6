package foundation.url.protocol

import io.libp2p.core.Host
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque
import kotlin.concurrent.withLock
import org.json.JSONObject

class RelayService(
    internal val host: Host,
    private val peerRegistry: PeerRegistry,
    private val config: RelayConfig
) : AutoCloseable {

    /** One chunk of a chunked relay response: transfer id, position, total count and the chunk bytes. */
    private class ParsedResponseChunk(
        val transferId: String,
        val seq: Int,
        val total: Int,
        val data: ByteArray
    )

    /**
     * Records that the given service identifier has been withdrawn.
     * If a cached announcement matches this service and provider, it is removed.
     */
    fun recordServiceWithdrawal(serviceIdentifier: String, providerPeerId: String, timestamp: Long) {
        if (!config.enableRelay || providerPeerId.isEmpty()) return
        val withdrawalKey = "$serviceIdentifier::$providerPeerId"
        cacheWithdrawalTimestamps.merge(withdrawalKey, timestamp) { new, old -> maxOf(old, new) }

        // Remove existing cached announcement if it matches the withdrawn provider
        val cached = cachedServiceAnnouncements[serviceIdentifier]
        if (cached != null && cached.optString("providerPeerId", "") == providerPeerId) {
            if (cached.optLong("timestamp", 0) <= timestamp) {
                cachedServiceAnnouncements.remove(serviceIdentifier)
            }
        }
    }

    /**
     * Removes a cached service announcement by service identifier.
     */
    fun removeCachedServiceAnnouncement(serviceIdentifier: String) {
        cachedServiceAnnouncements.remove(serviceIdentifier)
    }

    /**
     * Returns the cached service announcements.
     */
    fun getCachedServiceAnnouncements(): Map<String, JSONObject> {
        return HashMap(cachedServiceAnnouncements)
    }

    /**
     * Sends a gossip message to the connected relay, if any.
     *
     * If the connection has been lost, this method will attempt to reconnect immediately
     * before sending the message (unless allowReconnect is false).
     *
     * @param message The gossip message JSONObject to send.
     * @param allowReconnect If true (default), attempt to reconnect if connection is lost.
     *                        If false, only send if already connected.
     * @return True if the message was sent, false otherwise.
     */
    @JvmOverloads
    fun sendGossipToRelay(message: JSONObject, allowReconnect: Boolean = true): Boolean {
        var conn = relayConnection
        if (conn == null) {
            if (!allowReconnect) {
                if (urlProtocolDebugLogging) {
                    println("[RELAY-CLIENT] Cannot send gossip: relay connection lost and allowReconnect=false")
                }
                return false
            }
            // Connection is null - try to reconnect immediately
            val relayPeerId = registeredRelayPeerId
            val services = registeredServices
            if (relayPeerId != null) {
                if (urlProtocolDebugLogging) {
                    println("[RELAY-CLIENT] Relay connection lost, attempting immediate reconnection before sending gossip")
                }
                try {
                    val reconnected = doRegisterWithRelay(relayPeerId, services)
                    if (reconnected) {
                        conn = relayConnection
                        if (urlProtocolDebugLogging) {
                            println("[RELAY-CLIENT] Immediate reconnection successful")
                        }
                    }
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) {
                        println("[RELAY-CLIENT] Immediate reconnection failed: ${e.message}")
                    }
                }
            }
            if (conn == null) {
                if (urlProtocolDebugLogging) {
                    println("[RELAY-CLIENT] Cannot send gossip: not registered with relay")
                }
                return false
            }
        }
        return try {
            conn.sendMessage(message)
            if (urlProtocolDebugLogging) {
                println("[RELAY-CLIENT] Sent gossip to relay: ${message.optString("type", "unknown")}")
            }
            true
        } catch (e: Exception) {
            if (urlProtocolDebugLogging) {
                println("[RELAY-CLIENT] Failed to send gossip to relay: ${e.message}")
            }
            // Connection may be broken, clear it
            if (relayConnection == conn) {
                relayConnection = null
                connectedRelayPeerId = null
            }
            false
        }
    }

    /**
     * Sends a gossip message to a registered peer via its relay connection.
     * This allows sending messages to peers that are registered with this relay.
     *
     * @param peerId The peer ID of the registered peer to send the message to.
     * @param message The gossip message JSONObject to send.
     * @return True if the message was successfully sent, false otherwise.
     */
    fun sendGossipToRegisteredPeer(peerId: String, message: JSONObject): Boolean {
        val registration = registeredPeers[peerId] ?: return false
        return try {
            // Send message to the registered peer via the existing relay connection
            registration.controller.sendMessage(message)
            if (urlProtocolDebugLogging) {
                println("[RELAY] Sent gossip to registered peer $peerId via relay connection")
            }
            true
        } catch (e: Exception) {
            if (urlProtocolDebugLogging) {
                println("[RELAY] Failed to send gossip to registered peer $peerId: ${e.message}")
            }
            false
        }
    }

    /**
     * Registers this peer with a relay to enable receiving incoming requests.
     * Establishes a persistent keep-alive connection to the relay and listens for RELAY_REQUEST messages.
     *
     * @param relayPeerId The peer ID of the relay to register with
     * @param services List of service names to advertise
     * @param handler Callback to handle incoming RelayRequest messages
     * @return true if registration succeeded, false otherwise
     */
    @Synchronized
    fun registerWithRelay(
        relayPeerId: String,
        services: List<String> = emptyList(),
        handler: (RelayProtocol.RelayRequest) -> RelayProtocol.RelayResponse
    ): Boolean {
        if (closed.get()) return false

        registeredRelayPeerId = relayPeerId
        registeredServices = services
        requestHandler = wrapWithChunking(handler)

        // Reset reconnection state
        reconnectAttempts = 0
        currentReconnectDelayMs = baseReconnectDelayMs

        val success = doRegisterWithRelay(relayPeerId, services)
        
        // Start reconnection task after successful registration
        if (success) {
            connectedRelayPeerId = relayPeerId
            taskLock.withLock {
                // Only start if not already running or if it's done
                if (reconnectionTask == null || reconnectionTask?.isDone == true) {
                    startReconnectionTask()
                }
            }
        }
        
        return success
    }

    /**
     * Internal method that performs the actual registration with a relay peer.
     * If the relay peer isn't in the peer registry, attempts to re-discover it
     * using the alternativeRelaySelector if configured.
     *
     * @param relayPeerId The peer ID of the relay to register with
     * @param services List of service names to advertise
     * @return true if registration succeeded, false otherwise
     */
    private fun doRegisterWithRelay(relayPeerId: String, services: List<String>): Boolean {
        // Ensure the relay peer is in the registry
        // If not found, try to re-discover using alternativeRelaySelector
        var relayPeer = peerRegistry.getPeer(relayPeerId)
        if (relayPeer == null) {
            // Try to re-discover the relay using alternativeRelaySelector
            val alternativePeer = alternativeRelaySelector?.invoke()
            if (alternativePeer != null) {
                // alternativeRelaySelector found a new relay - use it
                if (urlProtocolDebugLogging) {
                    println("[RELAY-DEBUG] Relay peer $relayPeerId not in registry, using alternativeRelaySelector to re-discover")
                }
                val recoveredPeer = Libp2pPeer.remote(
                    alternativePeer.peerId,
                    alternativePeer.multiaddresses,
                    alternativePeer.advertisedServices
                )
                peerRegistry.addPeer(recoveredPeer)
                relayPeer = recoveredPeer
                
                // Update registeredRelayPeerId if we found a different relay
                if (alternativePeer.peerId != relayPeerId) {
                    if (urlProtocolDebugLogging) {
                        println("[RELAY-DEBUG] alternativeRelaySelector provided different relay: ${alternativePeer.peerId}")
                    }
                    registeredRelayPeerId = alternativePeer.peerId
                }
            }
            
            // If still not found after trying alternativeRelaySelector, fail
            if (relayPeer == null) {
                throw IllegalArgumentException("Relay peer $relayPeerId not found in registry")
            }
        }

        // Clean up any existing connection before creating a new one
        cleanupListenerAndKeepalive()

        try {
            // Create new connection - store it before starting the listener
            val conn = connectToRelay(relayPeer)
            relayConnection = conn

            // Send registration after connection is established
            val ownAddrs = ownRegistrationMultiaddresses(host, peerId)
            val registerMsg = RelayProtocol.RelayRegister(
                messageId = RelayProtocol.nextMessageId(),
                peerId = peerId,
                services = services,
                multiaddresses = ownAddrs
            )
            conn.sendMessage(registerMsg.toJson())

            // Wait for ACK on the same connection
            var ack: RelayProtocol.RelayRegisterAck? = null
            val ackDeadline = System.currentTimeMillis() + 10_000
            while (ack == null) {
                val remainingMs = ackDeadline - System.currentTimeMillis()
                if (remainingMs <= 0) {
                    throw IllegalStateException("Timed out waiting for relay registration ACK")
                }
                val response = conn.readMessage(remainingMs, TimeUnit.MILLISECONDS)
                    ?: throw IllegalStateException("No response from relay")
                val type = response.optString("type", "")
                if (type == "relay_register_ack") {
                    ack = RelayProtocol.RelayRegisterAck.fromJson(response)
                } else {
                    if (urlProtocolDebugLogging) {
                        println("[RELAY-CLIENT] Skipping non-ACK message (type=$type) while waiting for registration ACK")
                    }
                }
            }

            if (ack.success) {
                // Start background threads AFTER ACK is received
                startKeepalive(conn)
                startRequestListener(conn)
                
                // Register the relay's controller as a routing neighbor
                routingTable.addNeighbor(relayPeerId, conn.controller as RelayMessageSender)
                // Update link advertisement with new neighbor
                updateLocalLinkStateAdvertisement()
                reconnectAttempts = 0
                currentReconnectDelayMs = baseReconnectDelayMs
                return true
            } else {
                relayConnection = null
                return false
            }
        } catch (e: Exception) {
            relayConnection = null
            throw e
        }
    }

    /**
     * Cleans up the keepalive and listener threads (keeps the socket alive for immediate reuse).
     */
    private fun cleanupListenerAndKeepalive() {
        taskLock.withLock {
            keepaliveTask?.cancel(false)
            keepaliveTask = null
            
            listenerStopSignal?.set(true)
            listenerStopSignal = null
            listenerThread?.let { thread ->
                thread.interrupt()
                // Wait for thread to finish, but not too long to avoid blocking
                try {
                    thread.join(500)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
            listenerThread = null
        }
    }

    /**
     * Unregisters from the currently registered relay.
     * Stops the keep-alive thread and closes the connection.
     *
     * @param flushTimeoutMs Maximum time in milliseconds to wait for the controller to flush
     *                       and close gracefully. Defaults to 1000ms (1 second).
     */
    fun unregisterFromRelay(flushTimeoutMs: Long = 1000L) {
        // Stop reconnection task first to prevent automatic reconnection attempts
        taskLock.withLock {
            reconnectionTask?.cancel(false)
            reconnectionTask = null
        }
        
        registeredRelayPeerId = null
        requestHandler = null
        connectedRelayPeerId = null

        // Signal listener and keepalive to stop (but keep the socket alive for immediate reuse)
        cleanupListenerAndKeepalive()

        // Close and remove connection only when unregistering (after listener is stopped)
        relayConnection?.let { conn ->
            try {
                val unregisterMsg = RelayProtocol.RelayUnregister(
                    messageId = RelayProtocol.nextMessageId(),
                    peerId = peerId
                )
                conn.sendMessage(unregisterMsg.toJson())
            } catch (e: Exception) {
                // Ignore errors during unregistration
            } finally {
                conn.close(flushTimeoutMs)
                relayConnection = null
                // Remove the relay from the routing neighbors
                routingTable.removeNeighbor(conn.relayPeerId)
                // Update link advertisement after removing neighbor
                updateLocalLinkStateAdvertisement()
            }
        }
    }

    /**
     * Shared chunk-aware request/response algorithm. Transport-specific detail is limited to
     * [exchange], which delivers one [RelayProtocol.RelayRequest] and returns the
     * resulting [RelayProtocol.RelayResponse].
     */
    private fun sendRelayPayload(
        targetPeerId: String,
        payload: ByteArray,
        path: String,
        headers: Map<String, String>,
        exchange: (RelayProtocol.RelayRequest) -> RelayProtocol.RelayResponse
    ): ByteArray {
        // Always advertise that a chunked response can be accepted.
        val requestHeaders = headers + (responseChunkSupportHeader to "true")
        // Send the request, split into chunks when the payload exceeds relayRequestChunkBytes.
        val response: RelayProtocol.RelayResponse
        if (payload.size <= relayRequestChunkBytes) {
            val request = RelayProtocol.RelayRequest(
                messageId = RelayProtocol.nextMessageId(),
                fromPeerId = peerId,
                targetPeerId = targetPeerId,
                payload = Base64.getEncoder().encodeToString(payload),
                path = path,
                headers = requestHeaders
            )
            response = exchange(request)
        } else {
            val transferId = RelayProtocol.nextMessageId()
            val total = (payload.size + relayRequestChunkBytes - 1) / relayRequestChunkBytes
            var finalResponse: RelayProtocol.RelayResponse? = null
            for (seq in 0 until total) {
                val from = seq * relayRequestChunkBytes
                val to = minOf(from + relayRequestChunkBytes, payload.size)
                val chunkRequest = RelayProtocol.RelayRequest(
                    messageId = RelayProtocol.nextMessageId(),
                    fromPeerId = peerId,
                    targetPeerId = targetPeerId,
                    payload = Base64.getEncoder().encodeToString(payload.copyOfRange(from, to)),
                    path = path,
                    headers = requestHeaders,
                    transferId = transferId,
                    transferSeq = seq,
                    transferTotal = total
                )
                val response = exchange(chunkRequest)
                if (!response.success) {
                    throw RelayException("Relay request failed at chunk $seq/$total: ${response.errorMessage}")
                }
                if (seq == total - 1) {
                    finalResponse = response
                }
            }
            response = finalResponse
                ?: throw RelayException("Relay chunked transfer produced no final response")
        }

        if (!response.success) {
            throw RelayException("Relay request failed: ${response.errorMessage}")
        }
        // Decode the (possibly chunk-envelope) payload. A chunked response is fetched by
        // issuing one follow-up RelayRequest per chunk over the same [exchange];
        // plain responses are returned as-is.
        val firstRaw = Base64.getDecoder().decode(response.payload)
        val first = parseResponseChunk(firstRaw) ?: return firstRaw

        if (first.total < 1) {
            throw RelayException("Relay response chunk total ${first.total} out of range")
        }
        // Chunks are stored as they arrive, so memory grows only with data actually received.
        val chunks = HashMap<Int, ByteArray>()
        chunks[0] = first.data

        // Sliding-window fetch: keep up to [relayResponseChunkFetchWindow] chunk requests in
        // flight at once; outstanding responses are consumed in the order they were requested.
        val initialWindow = minOf(first.total - 1, relayResponseChunkFetchWindow)
        var nextToRequest = 1
        val pendingChunkResponses = ArrayDeque<RelayProtocol.RelayResponse>()
        while (nextToRequest <= initialWindow) {
            pendingChunkResponses.add(exchange(buildChunkFetch(targetPeerId, path, headers, first, nextToRequest)))
            nextToRequest++
        }
        var received = 1
        while (received < first.total) {
            val chunkResponse = pendingChunkResponses.removeFirstOrNull()
                ?: throw RelayException("Timeout or invalid response fetching response chunks (got $received/${first.total})")
            if (!chunkResponse.success) {
                throw RelayException("Relay response chunk fetch failed: ${chunkResponse.errorMessage}")
            }
            val chunkRaw = Base64.getDecoder().decode(chunkResponse.payload)
            val chunk = parseResponseChunk(chunkRaw)
                ?: throw RelayException("Relay response chunk missing chunk envelope (got $received/${first.total})")
            if (chunk.seq <= 0 || chunk.seq >= first.total) {
                throw RelayException("Relay response chunk seq ${chunk.seq} out of range [1, ${first.total})")
            }
            if (chunks[chunk.seq] == null) {
                chunks[chunk.seq] = chunk.data
                received++
                // Refill the sliding window so up to [relayResponseChunkFetchWindow] requests
                // stay in flight until every chunk has been fetched.
                if (nextToRequest < first.total) {
                    pendingChunkResponses.add(exchange(buildChunkFetch(targetPeerId, path, headers, first, nextToRequest)))
                    nextToRequest++
                }
            }
        }
        val assembled = ByteArrayOutputStream()
        for (seq in 0 until first.total) {
            assembled.write(chunks[seq]!!)
        }
        return assembled.toByteArray()
    }
}
