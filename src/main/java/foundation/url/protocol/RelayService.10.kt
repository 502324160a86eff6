package foundation.url.protocol

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

class RelayService(
    val peerId: String
) : AutoCloseable {

    private var gossipHandler: GossipHandler? = null

    private val closed = AtomicBoolean(false)

    private val routingTable = RoutingTable(peerId)

    private val linkStateLinkCosts = ConcurrentHashMap<String, Long>()

    private var relayConnection: RelayConnection? = null

    private var requestHandler: ((RelayProtocol.RelayRequest) -> RelayProtocol.RelayResponse)? = null

    private var connectedRelayPeerId: String? = null

    private var listenerThread: Thread? = null

    private var listenerStopSignal: AtomicBoolean? = null

    private val taskLock = ReentrantLock()

    private val pendingPings = ConcurrentHashMap<String, CompletableFuture<RelayProtocol.RelayPong>>()

    companion object

    // Starts a background thread that reads and dispatches messages arriving on the given relay connection.
    private fun startRequestListener(connection: RelayConnection) {
        val peerIdShort = this.peerId.takeLast(8)
        val stopSignal = AtomicBoolean(false)

        // Publishing the stop signal and the thread under taskLock keeps listenerStopSignal and
        // listenerThread paired, so whoever stops the listener later flags the same thread that
        // reads with this signal.
        taskLock.withLock {
            listenerStopSignal = stopSignal

            val thread = thread(name = "RelayService-listener-$peerIdShort") {
                if (urlProtocolDebugLogging) println("[RELAY-LISTENER-$peerIdShort] Listener thread started!")
                try {
                    // The loop exits as soon as relayConnection no longer points at this
                    // connection, so a listener left over from a replaced connection stops by
                    // itself instead of handling the new link's traffic.
                    while (!closed.get() && !stopSignal.get() &&
                           relayConnection == connection &&
                           !Thread.currentThread().isInterrupted) {
                        // The 60-second timeout bounds how long a stop signal, close or connection
                        // swap can go unnoticed; a null result with the connection still open just
                        // loops again.
                        val message = connection.readMessage(60, TimeUnit.SECONDS)
                        if (message != null) {
                            val messageType = message.optString("type", "unknown")
                            if (urlProtocolDebugLogging) println("[RELAY-LISTENER-$peerIdShort] Received message of type: $messageType")

                            // Checked again after the blocking read so a message that arrives
                            // during shutdown is dropped rather than dispatched.
                            if (stopSignal.get() || Thread.currentThread().isInterrupted) {
                                break
                            }

                            // Relay message types are tried first; only when RelayProtocol rejects
                            // the message with IllegalArgumentException is it parsed as gossip,
                            // and a message neither accepts is skipped without ending the loop.
                            val parsedMessage = try {
                                RelayProtocol.parseMessage(message)
                            } catch (e: IllegalArgumentException) {
                                try {
                                    GossipProtocol.parseMessage(message)
                                } catch (e2: Exception) {
                                    // Unknown message type - ignore it
                                    val type = message.optString("type", "unknown")
                                    if (urlProtocolDebugLogging) println("[RELAY-CLIENT] Ignoring unknown message type: $type")
                                    continue
                                }
                            }

                            when (parsedMessage) {
                                is RelayProtocol.RelayRequest -> {
                                    if (urlProtocolDebugLogging) println("[RELAY-CLIENT] Received relay_request: requestId=${parsedMessage.requestId}, sourcePeerId=${parsedMessage.sourcePeerId}")

                                    // Read once into a local so a handler swapped or cleared by
                                    // another thread cannot change between the null check and the
                                    // call.
                                    val handler = requestHandler
                                    val response = if (handler != null) {
                                        try {
                                            val result = handler(parsedMessage)
                                            if (urlProtocolDebugLogging) println("[RELAY-CLIENT] Handler returned: success=${result.success}, errorMessage=${result.errorMessage}")
                                            result
                                        } catch (e: Exception) {
                                            if (urlProtocolDebugLogging) println("[RELAY-CLIENT] Handler threw exception: ${e.message}")
                                            e.printStackTrace()
                                            // Source and target are swapped from the request so
                                            // the error travels back to the peer that asked; the
                                            // requester always gets a response, even when the
                                            // handler throws or is missing.
                                            RelayProtocol.RelayResponse.error(
                                                requestId = parsedMessage.requestId,
                                                sourcePeerId = parsedMessage.targetPeerId,
                                                targetPeerId = parsedMessage.sourcePeerId,
                                                errorMessage = "Handler error: ${e.message}"
                                            )
                                        }
                                    } else {
                                        if (urlProtocolDebugLogging) println("[RELAY-CLIENT] No request handler registered!")
                                        RelayProtocol.RelayResponse.error(
                                            requestId = parsedMessage.requestId,
                                            sourcePeerId = parsedMessage.targetPeerId,
                                            targetPeerId = parsedMessage.sourcePeerId,
                                            errorMessage = "No request handler registered"
                                        )
                                    }

                                    connection.sendMessage(response.toJson())
                                }

                                is RelayProtocol.RelayPing -> {
                                    val pong = RelayProtocol.RelayPong.fromPing(parsedMessage)
                                    connection.sendMessage(pong.toJson())
                                }

                                is RelayProtocol.RelayPong -> {
                                    // Removing the entry matches each pong at most once; a
                                    // duplicate, late or unsolicited pong finds no future and
                                    // changes no link cost.
                                    val future = pendingPings.remove(parsedMessage.id)
                                    if (future != null) {
                                        // Latency is floored at 1 ms so a zero or negative
                                        // measurement never records a free link, e.g. a pong
                                        // measured at 0 ms is stored as cost 1.
                                        linkStateLinkCosts[connection.getRelayPeerId()] = parsedMessage.calculateLatencyMs().coerceAtLeast(1L)
                                        // The cost is recorded and advertised before the waiting
                                        // future completes, so the caller observes an
                                        // already-updated link state.
                                        updateLocalLinkStateAdvertisement(force = true)
                                        future.complete(parsedMessage)
                                    }
                                }

                                is RelayProtocol.RelayPeerList -> {
                                    if (urlProtocolDebugLogging) println("[RELAY-CLIENT] Received peer list with ${parsedMessage.peers.size} peers from relay ${parsedMessage.relayPeerId}")
                                    val peerInfoList = parsedMessage.peers.map { peer ->
                                        PeerInfo(
                                            peerId = peer.peerId,
                                            multiaddresses = peer.multiaddresses,
                                            advertisedServices = peer.advertisedServices
                                        )
                                    }
                                    gossipHandler?.onPeersReceived(peerInfoList)
                                }

                                is GossipProtocol.ServiceAnnouncement -> {
                                    if (urlProtocolDebugLogging) println("[RELAY-CLIENT] Received service announcement via relay: '${parsedMessage.serviceIdentifier}'")
                                    gossipHandler?.onServiceAnnouncement(parsedMessage)
                                }

                                is GossipProtocol.ServiceWithdrawal -> {
                                    if (urlProtocolDebugLogging) println("[RELAY-CLIENT-${this.peerId.takeLast(8)}] Received service withdrawal via relay: '${parsedMessage.serviceIdentifier}'")
                                    gossipHandler?.onServiceWithdrawal(parsedMessage)
                                }

                                is GossipProtocol.PeerAnnouncement -> {
                                    if (urlProtocolDebugLogging) println("[RELAY-CLIENT] Received peer announcement via relay: ${parsedMessage.peerId}")
                                    gossipHandler?.onPeerAnnouncement(parsedMessage)
                                }

                                is GossipProtocol.TldResolverAnnouncement -> {
                                    if (urlProtocolDebugLogging) println("[RELAY-CLIENT] Received TLD resolver announcement via relay: ${parsedMessage.descriptor.tld}")
                                    gossipHandler?.onTldResolverAnnouncement(parsedMessage)
                                }

                                is GossipProtocol.PeerExchange -> {
                                    // Only peer-exchange replies carry peers to merge; incoming
                                    // requests are ignored here.
                                    if (!parsedMessage.isRequest) {
                                        if (urlProtocolDebugLogging) println("[RELAY-CLIENT] Received ${parsedMessage.peers.size} peers via relay peer exchange")
                                        gossipHandler?.onPeersReceived(parsedMessage.peers)
                                    }
                                }

                                is RelayProtocol.RelayAnnouncement -> {
                                    if (urlProtocolDebugLogging) println("[RELAY-CLIENT] Received relay announcement via relay: ${parsedMessage.peerId}")
                                    gossipHandler?.onRelayAnnouncement(parsedMessage)
                                }

                                is RelayProtocol.DistanceVector -> {
                                    if (urlProtocolDebugLogging) println("[RELAY-CLIENT] Received distance_vector from ${parsedMessage.sourcePeerId} with ${parsedMessage.entries.size} entries")
                                    routingTable.processDistanceVector(parsedMessage)
                                }

                                is LinkStateAdvertisement -> {
                                    // The LSA is attributed to the relay it arrived through, which
                                    // may differ from its originPeerId when it was forwarded.
                                    val senderPeerId = connection.getRelayPeerId()
                                    if (urlProtocolDebugLogging) println("[RELAY-CLIENT] Received LSA from ${parsedMessage.originPeerId} via relay $senderPeerId with ${parsedMessage.links.size} links")
                                    processLinkStateAdvertisement(parsedMessage, senderPeerId)
                                }

                                is RelayProtocol.RelayResponse -> {
                                    if (urlProtocolDebugLogging) println("[RELAY-CLIENT] Received relay_response: requestId=${parsedMessage.requestId}, success=${parsedMessage.success}")
                                    handleRelayResponse(parsedMessage)
                                }
                            }

                        } else if (connection.isClosed) {
                            // Shared state is cleared only if it still refers to this connection,
                            // so a dying old listener never wipes a newer connection set up
                            // meanwhile.
                            if (relayConnection == connection) {
                                relayConnection = null
                                connectedRelayPeerId = null
                            }
                            break
                        }
                    }
                } catch (e: InterruptedException) {
                    // The interrupt flag is restored so the thread's interrupted state stays
                    // visible after the loop ends.
                    Thread.currentThread().interrupt()
                } catch (e: Exception) {
                    // Any other exception ends the listener; it detaches the connection only when
                    // it is still current and the thread was not interrupted, since an interrupt
                    // means the stop was requested.
                    if (relayConnection == connection && !Thread.currentThread().isInterrupted) {
                        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Request listener died: ${e.message}")
                        relayConnection = null
                        connectedRelayPeerId = null
                    }
                }
            }

            listenerThread = thread
        }
    }

    private fun startReconnectionTask() {
        // Scheduling runs under taskLock so it is serialized with listener startup and with other
        // holders of the same lock.
        taskLock.withLock {
            scheduleNextReconnectAttempt()
        }
    }

}
