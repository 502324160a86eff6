package foundation.url.protocol

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Routes relay requests: answers those addressed to this peer, and forwards the rest by link-state
 * route, then direct registration, then distance-vector route. Every request gets exactly one
 * reply to the source, including error replies.
 */
class RelayService : AutoCloseable {
    
    private val registeredPeers = ConcurrentHashMap<String, RegisteredPeer>()
    private val routingTable = RoutingTable()
    private val linkStateRoutingTable = LinkStateRoutingTable()
    private val linkStateForwardingCounts = ConcurrentHashMap<String, AtomicInteger>()
    private val relayWarningEffects = ConcurrentLinkedQueue<RelayWarningEffect>()
    private var requestHandler: ((RelayProtocol.RelayRequest) -> RelayProtocol.RelayResponse)? = null
    private val pendingRequests = ConcurrentHashMap<String, CompletableFuture<RelayProtocol.RelayResponse>>()
    
    private val REGISTERED_FORWARD_TIMEOUT_MS: Long
    private val ROUTED_FORWARD_TIMEOUT_MS: Long

    companion object

    internal fun handleRelayRequest(
        request: RelayProtocol.RelayRequest, 
        sourceController: RelayMessageSender,
        inflightSink: InflightForwardSink? = null
    ) {
        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] handleRelayRequest called, target=${request.targetPeerId}, source=${request.sourcePeerId}")
        
        if (request.targetPeerId == peerId) {
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Target is THIS peer, handling locally")
            // A missing handler and a handler that throws both become error responses, so the
            // source always gets a reply.
            val response = requestHandler?.let { handler ->
                try {
                    val result = handler(request)
                    if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Local handler returned: success=${result.success}, errorMessage=${result.errorMessage}")
                    result
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Local handler threw exception: ${e.message}")
                    e.printStackTrace()
                    RelayProtocol.RelayResponse.error(request.requestId, request.sourcePeerId, request.targetPeerId, "Request handler error: ${e.message}")
                }
            } ?: RelayProtocol.RelayResponse.error(request.requestId, request.sourcePeerId, request.targetPeerId, "No request handler registered for this peer")
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Sending local response back to source ${request.sourcePeerId}")
            sendReplyToSourceQuietly(sourceController, response)
        } else {
            // A request that reaches a non-target peer with zero or negative hops left is dropped
            // here. The warning is queued and the source still gets an error reply, so it never
            // waits for a timeout.
            if (request.hopLimit <= 0) {
                val warning = RelayRequestHopLimitExceededWarningEffect(
                    requestId = request.requestId,
                    sourcePeerId = request.sourcePeerId,
                    targetPeerId = request.targetPeerId,
                    receivingPeerId = peerId,
                    message = "Relay request ${request.requestId} from ${request.sourcePeerId} to ${request.targetPeerId} exceeded hop limit at $peerId and was dropped."
                )
                relayWarningEffects.add(warning)
                sendReplyToSourceQuietly(
                    sourceController,
                    RelayProtocol.RelayResponse.error(request.requestId, request.sourcePeerId, request.targetPeerId, warning.message)
                )
                return
            }

            val targetRegistration = registeredPeers[request.targetPeerId]

            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Checking link-state table for target peer ${request.targetPeerId}")
            val linkStateNextHop = linkStateRoutingTable.nextHopFor(request.targetPeerId)
            if (linkStateNextHop != null) {
                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Found link-state route to ${request.targetPeerId} via next hop: $linkStateNextHop")
                // When the link-state next hop is the target itself and the target is registered
                // here, the request goes straight to the registration instead of through
                // findControllerForPeer. It is still counted as a link-state forward.
                if (linkStateNextHop == request.targetPeerId && targetRegistration != null) {
                    linkStateForwardingCounts
                        .computeIfAbsent(linkStateNextHop) { AtomicInteger() }
                        .incrementAndGet()
                    recordRelayForwarding(linkStateNextHop)
                    forwardRequestToRegistered(request, targetRegistration, sourceController, inflightSink)
                    return
                }

                // A link-state next hop with no controller is not an error. Routing falls through
                // to the registration and distance-vector checks below.
                val nextHop = findControllerForPeer(linkStateNextHop)
                if (nextHop != null) {
                    linkStateForwardingCounts
                        .computeIfAbsent(linkStateNextHop) { AtomicInteger() }
                        .incrementAndGet()
                    recordRelayForwarding(linkStateNextHop)
                    forwardRequestViaRoute(request, nextHop, linkStateNextHop, sourceController, inflightSink)
                    return
                }
                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Link-state next hop $linkStateNextHop has no controller; falling back to distance-vector routing")
            }

            // A direct registration is used only when link-state gave no usable route, so
            // link-state routes take precedence over it.
            if (targetRegistration != null) {
                recordRelayForwarding(request.targetPeerId)
                forwardRequestToRegistered(request, targetRegistration, sourceController, inflightSink)
                return
            }

            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Checking distance-vector routing table for ${request.targetPeerId}")
            
            // This is the last resort. A known route with an unreachable next hop and no route at
            // all get different error messages.
            val nextHopPeerId = routingTable.getNextHop(request.targetPeerId)
            if (nextHopPeerId != null) {
                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Found route to ${request.targetPeerId} via next hop: $nextHopPeerId")
                val nextHopController = findControllerForPeer(nextHopPeerId)
                
                if (nextHopController != null) {
                    recordRelayForwarding(nextHopPeerId)
                    forwardRequestViaRoute(request, nextHopController, nextHopPeerId, sourceController, inflightSink)
                    return
                }
                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] No controller available for next hop $nextHopPeerId")
                sendReplyToSourceQuietly(
                    sourceController,
                    RelayProtocol.RelayResponse.error(request.requestId, request.sourcePeerId, request.targetPeerId, "Route exists but next hop $nextHopPeerId is unreachable")
                )
                return
            }
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] No route to target peer ${request.targetPeerId}")
            sendReplyToSourceQuietly(
                sourceController,
                RelayProtocol.RelayResponse.error(request.requestId, request.sourcePeerId, request.targetPeerId, "Target peer ${request.targetPeerId} not reachable (no direct registration or route)")
            )
        }
    }

    /**
     * Optional hook. When [handleRelayRequest] schedules an
     * asynchronous reply-forwarding continuation it calls
     * [beforeAsyncForwardScheduled] and, once that continuation has finished
     * delivering the reply to the source, [afterAsyncForwardCompleted].
     */
    internal interface InflightForwardSink {
        fun beforeAsyncForwardScheduled()
        fun afterAsyncForwardCompleted()
    }

    /**
     * Forwards to a peer registered on this relay and relays its response back asynchronously. A
     * failed send removes the target's registration, treating it as stale.
     */
    private fun forwardRequestToRegistered(
        request: RelayProtocol.RelayRequest,
        targetRegistration: RegisteredPeer,
        sourceController: RelayMessageSender,
        inflightSink: InflightForwardSink?
    ) {
        val responseFuture = CompletableFuture<RelayProtocol.RelayResponse>()
        // The future is stored under the request id before the send. Anything completing responses
        // by id can then find it once the request is out. It is removed again on send failure and
        // on completion.
        pendingRequests[request.requestId] = responseFuture
        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Forwarding request ${request.requestId} to registered peer ${request.targetPeerId}")
        try {
            sendMessageAwaited(targetRegistration.controller, request.withDecrementedHopLimit().toJson())
        } catch (e: Exception) {
            pendingRequests.remove(request.requestId)
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Error forwarding request: ${e.message}")
            registeredPeers.remove(request.targetPeerId)?.let {
                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Removed stale registration for ${request.targetPeerId}")
            }
            sendReplyToSourceQuietly(
                sourceController,
                RelayProtocol.RelayResponse.error(request.requestId, request.sourcePeerId, request.targetPeerId, "Failed to forward request: ${e.message}")
            )
            return
        }
        // The reply forwarding is asynchronous; notify the sink before scheduling it.
        inflightSink?.beforeAsyncForwardScheduled()
        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Request sent to target, scheduling async reply")
        // orTimeout fails the future with a TimeoutException if no response arrives in time.
        // whenCompleteAsync runs the reply on the default async executor, not on the completing
        // thread.
        responseFuture.orTimeout(REGISTERED_FORWARD_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .whenCompleteAsync({ targetResponse, throwable ->
                try {
                    pendingRequests.remove(request.requestId)
                    val replyMessage = buildRegisteredForwardReply(request, targetResponse, throwable)
                    sendReplyToSourceQuietly(sourceController, replyMessage)
                } finally {
                    inflightSink?.afterAsyncForwardCompleted()
                }
            })
    }

    /**
     * Same as forwardRequestToRegistered, but through an intermediate hop. A failed send here
     * leaves registrations untouched. Only a reply timeout changes routing state.
     */
    private fun forwardRequestViaRoute(
        request: RelayProtocol.RelayRequest,
        nextHopController: RelayMessageSender,
        nextHopPeerId: String,
        sourceController: RelayMessageSender,
        inflightSink: InflightForwardSink?
    ) {
        val responseFuture = CompletableFuture<RelayProtocol.RelayResponse>()
        pendingRequests[request.requestId] = responseFuture
        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Forwarding request ${request.requestId} via route to next hop $nextHopPeerId")
        try {
            sendMessageAwaited(nextHopController, request.withDecrementedHopLimit().toJson())
        } catch (e: Exception) {
            pendingRequests.remove(request.requestId)
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Error forwarding via route: ${e.message}")
            sendReplyToSourceQuietly(
                sourceController,
                RelayProtocol.RelayResponse.error(request.requestId, request.sourcePeerId, request.targetPeerId, "Failed to forward via route: ${e.message}")
            )
            return
        }
        // Notify the sink that asynchronous reply forwarding is about to be scheduled.
        inflightSink?.beforeAsyncForwardScheduled()
        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Request sent to next hop, scheduling async reply")
        responseFuture.orTimeout(ROUTED_FORWARD_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .whenCompleteAsync({ targetResponse, throwable ->
                try {
                    pendingRequests.remove(request.requestId)
                    val replyMessage = buildRoutedForwardReply(request, nextHopPeerId, targetResponse, throwable)
                    sendReplyToSourceQuietly(sourceController, replyMessage)
                } finally {
                    inflightSink?.afterAsyncForwardCompleted()
                }
            })
    }

    private fun buildRegisteredForwardReply(
        request: RelayProtocol.RelayRequest,
        targetResponse: RelayProtocol.RelayResponse?,
        throwable: Throwable?
    ): RelayProtocol.RelayResponse {
        // A response is passed through unchanged only when the future completed normally with a
        // non-null value. Anything else becomes an error response.
        if (throwable == null && targetResponse != null) {
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Got response from target: success=${targetResponse.success}, errorMessage=${targetResponse.errorMessage}")
            return targetResponse
        }
        // The cause may arrive wrapped in a CompletionException, so it is unwrapped before the
        // TimeoutException check.
        val cause = unwrapCompletionException(throwable)
        return when (cause) {
            is TimeoutException -> {
                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Timeout waiting for response from target ${request.targetPeerId}")
                RelayProtocol.RelayResponse.error(request.requestId, request.sourcePeerId, request.targetPeerId, "Timeout waiting for response from target peer")
            }
            else -> {
                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Forward future completed exceptionally: ${cause?.message}")
                RelayProtocol.RelayResponse.error(request.requestId, request.sourcePeerId, request.targetPeerId, "Failed to forward request: ${cause?.message}")
            }
        }
    }

    private fun buildRoutedForwardReply(
        request: RelayProtocol.RelayRequest,
        nextHopPeerId: String,
        targetResponse: RelayProtocol.RelayResponse?,
        throwable: Throwable?
    ): RelayProtocol.RelayResponse {
        if (throwable == null && targetResponse != null) {
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Got response via route: success=${targetResponse.success}, errorMessage=${targetResponse.errorMessage}")
            return targetResponse
        }
        val cause = unwrapCompletionException(throwable)
        return when (cause) {
            is TimeoutException -> {
                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Timeout waiting for response via route (next hop: $nextHopPeerId)")
                // A timed-out next hop is dropped as a distance-vector neighbor, so later requests
                // stop choosing it. Link-state routes are not touched.
                routingTable.removeNeighbor(nextHopPeerId)
                RelayProtocol.RelayResponse.error(request.requestId, request.sourcePeerId, request.targetPeerId, "Timeout waiting for response via route (next hop timed out)")
            }
            else -> {
                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Routed forward future completed exceptionally: ${cause?.message}")
                RelayProtocol.RelayResponse.error(request.requestId, request.sourcePeerId, request.targetPeerId, "Failed to forward via route: ${cause?.message}")
            }
        }
    }

    /**
     * This never throws. If the reply cannot be delivered, the source stream is closed so the
     * client fails at once instead of waiting out its invocation timeout.
     */
    private fun sendReplyToSourceQuietly(sourceController: RelayMessageSender, reply: RelayProtocol.RelayResponse) {
        try {
            sendMessageAwaited(sourceController, reply.toJson())
        } catch (e: Exception) {
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Failed to deliver reply to source ${reply.sourcePeerId}: ${e.message}; closing source stream so the client fast-fails instead of hanging its full invocation timeout")
            // Close the source stream so the client fails fast instead of waiting for its invocation timeout.
            try { sourceController.close(0L) } catch (_: Exception) {}
        }
    }

    /**
     * Sends [json] over [sender], waiting for delivery on stream-backed
     * senders; other senders use the plain send.
     */
    private fun sendMessageAwaited(sender: RelayMessageSender, json: JSONObject) {
        // Stream-backed senders block until delivery. Failures then surface as exceptions in the
        // callers' try blocks, rather than being lost after queuing.
        if (sender is StreamRelayMessageSender) {
            sender.sendMessageAwaitingDelivery(json)
        } else {
            sender.sendMessage(json)
        }
    }

    /**
     * This strips nested CompletionException layers to reach the real cause. It stops at a null
     * cause or a self-referencing cause, so it always ends. A null input returns null.
     */
    private fun unwrapCompletionException(t: Throwable?): Throwable? {
        var current = t
        while (current is java.util.concurrent.CompletionException && current.cause != null && current.cause !== current) {
            current = current.cause
        }
        return current
    }
}
