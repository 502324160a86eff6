package foundation.url.protocol

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class RelayService(
    private val peerRegistry: PeerRegistry,
    private val relayRequestChunkBytes: Int,
    private val relayResponseChunkFetchWindow: Int,
    private val responseChunkSupportHeader: String,
    private val registeredPeers: java.util.concurrent.ConcurrentHashMap<String, RegisteredPeer>,
    private val pendingRequests: java.util.concurrent.ConcurrentHashMap<String, CompletableFuture<RelayProtocol.RelayResponse>>,
    private val linkStateLinkCosts: java.util.concurrent.ConcurrentHashMap<String, Long>
) : AutoCloseable {
    private class ParsedResponseChunk(
        val transferId: String,
        val seq: Int,
        val total: Int,
        val data: ByteArray
    )

    private fun sendDirectlyToRegisteredPeer(
        targetPeerId: String,
        payload: ByteArray,
        path: String,
        headers: Map<String, String>,
        timeout: Long,
        timeoutUnit: TimeUnit
    ): ByteArray? {
        val registered = registeredPeers[targetPeerId] ?: return null

        /**
         * A closed controller means this registration can no longer carry traffic. It is removed
         * only if it is still the same registration, so a newer registration made concurrently is
         * not discarded. After that the link-state advertisement is refreshed.
         */
        if (registered.controller.isClosed()) {
            registeredPeers.remove(targetPeerId, registered)
            updateLocalLinkStateAdvertisement()
            return null
        }

        return try {
            sendRelayPayload(targetPeerId, payload, path, headers) { request ->
                sendRegisteredRequestAndAwait(registered, request, timeout, timeoutUnit)
            }
        } catch (_: DirectRegisteredPeerUnavailableException) {
            registeredPeers.remove(targetPeerId, registered)
            updateLocalLinkStateAdvertisement()
            null
        }
    }

    private fun sendDirectlyToRoutableTarget(
        targetPeerId: String,
        payload: ByteArray,
        path: String,
        headers: Map<String, String>,
        timeout: Long,
        timeoutUnit: TimeUnit
    ): ByteArray? {
        val targetPeer = peerRegistry.getPeer(targetPeerId) ?: return null
        // Only non-blank addresses that pass isPublicDirectMultiaddress are dialed. A target with
        // none of these gets null here, which lets sendViaRelay fall back to the relay.
        val directPublicAddresses = targetPeer.multiaddresses
            .filter { it.isNotBlank() }
            .filter(::isPublicDirectMultiaddress)
        if (directPublicAddresses.isEmpty()) return null

        val directTargetPeer = Libp2pPeer.remote(
            peerId = targetPeerId,
            multiaddresses = directPublicAddresses,
            advertisedServices = targetPeer.advertisedServices,
            lastSeenTimestamp = targetPeer.lastSeenTimestamp
        )

        val connection = try {
            connectToRelay(directTargetPeer)
        } catch (e: Exception) {
            if (urlProtocolDebugLogging) {
                println("[RELAY-TIMING] direct target dial failed target=$targetPeerId addresses=$directPublicAddresses error=${e.message}")
            }
            return null
        }

        return try {
            sendRelayPayload(targetPeerId, payload, path, headers) { request ->
                connection.sendMessage(request.toJson())
                val responseJson = connection.readMessage(timeout, timeoutUnit)
                    ?: throw RelayException("Timeout waiting for response from direct target $targetPeerId")
                RelayProtocol.parseMessage(responseJson) as? RelayProtocol.RelayResponse
                    ?: throw RelayException("Invalid response from direct target $targetPeerId")
            }
        } finally {
            connection.close()
        }
    }

    private fun sendRegisteredRequestAndAwait(
        registered: RegisteredPeer,
        request: RelayProtocol.RelayRequest,
        timeout: Long,
        timeoutUnit: TimeUnit
    ): RelayProtocol.RelayResponse {
        val future = CompletableFuture<RelayProtocol.RelayResponse>()
        // The future is registered before the request is written so that a reply arriving
        // immediately can still be matched by requestId. Every failure path below removes it again
        // so that it does not linger in pendingRequests.
        pendingRequests[request.requestId] = future
        try {
            sendMessageAwaited(registered.controller, request.toJson())
        } catch (e: Exception) {
            pendingRequests.remove(request.requestId)
            throw DirectRegisteredPeerUnavailableException(
                "Direct stream to registered peer ${registered.peerId} is unavailable: ${e.message}",
                e
            )
        }

        try {
            return future.get(timeout, timeoutUnit)
        } catch (e: TimeoutException) {
            pendingRequests.remove(request.requestId)
            throw RelayException("Timeout waiting for response from directly registered peer ${registered.peerId}", e)
        } catch (e: ExecutionException) {
            pendingRequests.remove(request.requestId)
            throw RelayException(
                "Direct request to registered peer ${registered.peerId} failed: ${e.cause?.message}",
                e.cause ?: e
            )
        } catch (e: InterruptedException) {
            pendingRequests.remove(request.requestId)
            // This restores the interrupt flag that the blocking get cleared, so callers further
            // up can still see the interruption.
            Thread.currentThread().interrupt()
            throw RelayException("Interrupted while waiting for response from directly registered peer ${registered.peerId}", e)
        }
    }

    /**
     * Send a payload to a target peer via a relay.
     *
     * A target that is directly registered with this service is tried first over
     * its registered stream; next, a target with public direct addresses is dialed
     * directly. Only if neither yields a response does the request go through the
     * given relay.
     *
     * @param relayPeerId The relay's peer ID
     * @param targetPeerId The target peer ID to route to
     * @param payload The HTTP request payload (serialized)
     * @param path The HTTP path
     * @param headers Optional HTTP headers
     * @param timeout Timeout for receiving the response
     * @param timeoutUnit Time unit for timeout
     * @return The response payload from the target peer
     * @throws IllegalArgumentException if relay peer unknown
     * @throws RelayException if routing fails
     */
    fun sendViaRelay(
        relayPeerId: String,
        targetPeerId: String,
        payload: ByteArray,
        path: String = "",
        headers: Map<String, String> = emptyMap(),
        timeout: Long = 30,
        timeoutUnit: TimeUnit = TimeUnit.SECONDS
    ): ByteArray {
        val totalStart = System.currentTimeMillis()

        // Order matters here. The registered stream is tried first, then a public direct dial, and
        // the relay is used only when both return null.
        sendDirectlyToRegisteredPeer(
            targetPeerId = targetPeerId,
            payload = payload,
            path = path,
            headers = headers,
            timeout = timeout,
            timeoutUnit = timeoutUnit
        )?.let { directResponse ->
            val totalMs = System.currentTimeMillis() - totalStart
            if (urlProtocolDebugLogging) {
                println("[RELAY-TIMING] sendViaRelay: direct-registered target=$targetPeerId bytes=${payload.size}, total=${totalMs}ms")
            }
            return directResponse
        }

        sendDirectlyToRoutableTarget(
            targetPeerId = targetPeerId,
            payload = payload,
            path = path,
            headers = headers,
            timeout = timeout,
            timeoutUnit = timeoutUnit
        )?.let { directResponse ->
            val totalMs = System.currentTimeMillis() - totalStart
            if (urlProtocolDebugLogging) {
                println("[RELAY-TIMING] sendViaRelay: direct-routable target=$targetPeerId bytes=${payload.size}, total=${totalMs}ms")
            }
            return directResponse
        }

        // The relay peer is only required once both direct routes have declined, so an unknown
        // relayPeerId does not affect requests that were answered directly.
        val relayPeer = peerRegistry.getPeer(relayPeerId)
            ?: throw IllegalArgumentException("Relay peer $relayPeerId not found in registry")

        val connection = connectToRelay(relayPeer)

        try {
            // This header is always added, even on chunked uploads. It tells the far side that
            // this client can fetch a large reply in chunks. The chunk fetches themselves are sent
            // with the caller's original headers.
            val outHeaders = headers + (responseChunkSupportHeader to "true")
            val response: RelayProtocol.RelayResponse =
                if (payload.size <= relayRequestChunkBytes) {
                    val relayRequest = RelayProtocol.RelayRequest(
                        requestId = RelayProtocol.nextMessageId(),
                        sourcePeerId = this.peerId,
                        targetPeerId = targetPeerId,
                        payload = Base64.getEncoder().encodeToString(payload),
                        path = path,
                        headers = outHeaders
                    )
                    connection.sendMessage(relayRequest.toJson())
                    val responseJson = connection.readMessage(timeout, timeoutUnit)
                        ?: throw RelayException(
                            if (connection.isClosed()) "Stream closed while awaiting relay response (relay tore down the source stream — typically a reply dropped on an unwritable connection back to this client)" else "Timeout or invalid response waiting for relay response"
                        )
                    RelayProtocol.parseMessage(responseJson) as? RelayProtocol.RelayResponse
                        ?: throw RelayException(
                            if (connection.isClosed()) "Stream closed while awaiting relay response (relay tore down the source stream — typically a reply dropped on an unwritable connection back to this client)" else "Timeout or invalid response waiting for relay response"
                        )
                } else {
                    val transferId = RelayProtocol.nextMessageId()
                    // This is ceiling division. For example, 10 bytes with a chunk size of 4 gives
                    // 3 chunks of 4, 4 and 2 bytes.
                    val totalChunks = (payload.size + relayRequestChunkBytes - 1) / relayRequestChunkBytes
                    var lastResponse: RelayProtocol.RelayResponse? = null
                    // Chunks are sent strictly one at a time, each waiting for its own reply, so
                    // any failed chunk aborts the transfer. Only the reply to the last chunk is
                    // kept as the overall response.
                    for (chunkSeq in 0 until totalChunks) {
                        val offset = chunkSeq * relayRequestChunkBytes
                        val chunkEnd = minOf(offset + relayRequestChunkBytes, payload.size)
                        val chunkData = payload.copyOfRange(offset, chunkEnd)
                        val chunkRequest = RelayProtocol.RelayRequest(
                            requestId = RelayProtocol.nextMessageId(),
                            sourcePeerId = this.peerId,
                            targetPeerId = targetPeerId,
                            payload = Base64.getEncoder().encodeToString(chunkData),
                            path = path,
                            headers = outHeaders,
                            transferId = transferId,
                            chunkSeq = chunkSeq,
                            chunkTotal = totalChunks
                        )
                        connection.sendMessage(chunkRequest.toJson())
                        val chunkResponseJson = connection.readMessage(timeout, timeoutUnit)
                            ?: throw RelayException("Timeout or invalid response for relay chunk $chunkSeq/$totalChunks")
                        val resp = RelayProtocol.parseMessage(chunkResponseJson) as? RelayProtocol.RelayResponse
                            ?: throw RelayException("Timeout or invalid response for relay chunk $chunkSeq/$totalChunks")
                        if (!resp.success) {
                            throw RelayException("Relay request failed at chunk $chunkSeq/$totalChunks: ${resp.errorMessage}")
                        }
                        if (chunkSeq == totalChunks - 1) lastResponse = resp
                    }
                    lastResponse ?: throw RelayException("Relay chunked transfer produced no final response")
                }

            if (!response.success) {
                throw RelayException("Relay request failed: ${response.errorMessage}")
            }

            val totalMs = System.currentTimeMillis() - totalStart
            if (urlProtocolDebugLogging) println("[RELAY-TIMING] sendViaRelay: bytes=${payload.size}, total=${totalMs}ms")

            val firstRaw = Base64.getDecoder().decode(response.payload)
            // A decoded payload without a chunk envelope is the whole response body and is
            // returned as is. Only an enveloped reply starts the response-chunk fetching below.
            val firstChunk = parseResponseChunk(firstRaw) ?: return firstRaw

            // A total below 1 would leave nothing to assemble, and the getValue loop relies on
            // seqs 0 until total all being present.
            if (firstChunk.total < 1) {
                throw RelayException("Relay response chunk total ${firstChunk.total} is invalid")
            }
            val assembled = HashMap<Int, ByteArray>()
            assembled[0] = firstChunk.data
            var nextToRequest = 1
            var fetched = 1
            // The first fetches go out back to back. For example, with total = 10 and a window of
            // 4, seqs 1 to 4 are requested before any read; with total = 1, nothing is requested
            // and the loop below is skipped.
            val initialBurst = minOf(firstChunk.total - 1, relayResponseChunkFetchWindow)
            while (nextToRequest <= initialBurst) {
                sendChunkFetch(connection, targetPeerId, path, headers, firstChunk, nextToRequest)
                nextToRequest++
            }

            while (fetched < firstChunk.total) {
                val chunkJson = connection.readMessage(timeout, timeoutUnit)
                    ?: throw RelayException("Timeout or invalid response fetching response chunks (got $fetched/${firstChunk.total})")
                val chunkResp = RelayProtocol.parseMessage(chunkJson) as? RelayProtocol.RelayResponse
                    ?: throw RelayException("Timeout or invalid response fetching response chunks (got $fetched/${firstChunk.total})")
                if (!chunkResp.success) {
                    throw RelayException("Relay response chunk fetch failed: ${chunkResp.errorMessage}")
                }
                val decoded = Base64.getDecoder().decode(chunkResp.payload)
                val parsedChunk = parseResponseChunk(decoded)
                    ?: throw RelayException("Relay response chunk missing chunk envelope (got $fetched/${firstChunk.total})")
                // Every response chunk after the first must carry a seq in [1, total). Seq 0 is
                // already taken from the first reply, and anything at or past total would never be
                // read by the assembly loop below.
                if (parsedChunk.seq <= 0 || parsedChunk.seq >= firstChunk.total) {
                    throw RelayException("Relay response chunk seq ${parsedChunk.seq} out of range [1, ${firstChunk.total})")
                }
                // A duplicate seq is dropped without counting toward fetched and without
                // triggering another fetch, so repeated deliveries cannot end the loop early. Only
                // a newly stored chunk opens room for the next request in the window.
                if (assembled[parsedChunk.seq] == null) {
                    assembled[parsedChunk.seq] = parsedChunk.data
                    fetched++
                    if (nextToRequest < firstChunk.total && !connection.isClosed()) {
                        // A failed fetch is swallowed here and nextToRequest is not advanced. The
                        // next readMessage then times out or returns null and raises a
                        // RelayException carrying the fetched/total count.
                        try {
                            sendChunkFetch(connection, targetPeerId, path, headers, firstChunk, nextToRequest)
                            nextToRequest++
                        } catch (e: RelayException) {
                            // Connection died mid-loop; surface on next read iteration.
                        }
                    }
                }
            }

            val out = ByteArrayOutputStream()
            // By this point fetched == total and each stored seq is distinct and in range, so
            // every key from 0 to total - 1 exists and getValue cannot throw.
            for (seq in 0 until firstChunk.total) {
                out.write(assembled.getValue(seq))
            }
            return out.toByteArray()
        } finally {
            connection.close()
        }
    }

    /**
     * Get info about a registered peer.
     */
    fun getRegisteredPeerInfo(targetPeerId: String): RegisteredPeerInfo? {
        val registration = registeredPeers[targetPeerId] ?: return null
        return RegisteredPeerInfo(
            registration.peerId,
            registration.advertisedServices,
            registration.registeredAt,
            registration.expiresAt
        )
    }

    /**
     * Get all currently registered peer IDs.
     */
    fun getRegisteredPeerIds(): Set<String> = registeredPeers.keys.toSet()

    /**
     * Explicit connect to a relay peer.
     * If the peer isn't already known, it is added to the registry using the multiaddr string.
     */
    fun connectToRelay(relayPeerId: String, relayAddress: String) {
        // Add relay to the known peer set if it isn't there yet.
        val existing = peerRegistry.getPeer(relayPeerId)
        // The given address is used only when the peer is unknown. An existing registry entry
        // keeps its own addresses.
        if (existing == null) {
            val libp2pPeer = Libp2pPeer.remote(
                peerId = relayPeerId,
                multiaddresses = listOf(relayAddress),
                advertisedServices = emptyList()
            )
            peerRegistry.addPeer(libp2pPeer)
        }

        // Use standard relay registration
        registerWithRelay(relayPeerId) { }
    }

    /**
     * Sends a ping to a relay peer and measures its latency.
     * Opens a temporary connection to the relay, sends RelayPing, waits for RelayPong,
     * and records the latency as the link cost to that relay.
     *
     * @param relayPeerId The peer ID of the relay to ping
     * @return latency in milliseconds (at least 1)
     * @throws IllegalArgumentException if relay peer not found
     * @throws IllegalStateException if no pong arrives in time
     */
    fun pingRelay(relayPeerId: String): Long {
        val relayPeer = peerRegistry.getPeer(relayPeerId)
            ?: throw IllegalArgumentException("Relay peer $relayPeerId not found in registry")

        val connection = connectToRelay(relayPeer)

        try {
            val ping = RelayProtocol.RelayPing(messageId = RelayProtocol.nextMessageId())
            connection.sendMessage(ping.toJson())

            val pongJson = connection.readMessage(5, TimeUnit.SECONDS)
                ?: error("No pong response from relay")

            val pong = RelayProtocol.RelayPong.fromJson(pongJson)
            // The latency is clamped to at least 1 ms. For example, a measured 0 ms is stored as
            // cost 1, so a relay link never advertises a zero cost.
            val rttMs = pong.calculateLatencyMs().coerceAtLeast(1L)
            // Measured latency to this relay is its directed link cost on the mesh.
            linkStateLinkCosts[relayPeerId] = rttMs
            // force = true republishes the advertisement even if other state is unchanged, so the
            // new cost is propagated.
            updateLocalLinkStateAdvertisement(force = true)
            return rttMs
        } finally {
            connection.close()
        }
    }
}
