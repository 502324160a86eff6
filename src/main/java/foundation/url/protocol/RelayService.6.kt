package foundation.url.protocol

import io.libp2p.core.Stream
import io.netty.handler.codec.LengthFieldBasedFrameDecoder
import io.netty.handler.timeout.ReadTimeoutHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class RelayService : AutoCloseable {

    private var gossipHandler: GossipHandler? = null

    private val registeredPeers = ConcurrentHashMap<String, RegisteredPeer>()

    private val routingTable: RoutingTable = RoutingTable()
    private val cachedServiceAnnouncements = ConcurrentHashMap<String, JSONObject>()
    // Live server-side inbound handlers, tracked so their pending-processing counts can be observed.
    private val activeServerHandlers = CopyOnWriteArrayList<RelayServerMessageHandler>()

    /** Callbacks around asynchronously scheduled relay forwards for one stream. */
    interface InflightForwardSink {
        fun beforeAsyncForwardScheduled()

        fun afterAsyncForwardCompleted()
    }

    /** Sum of every live server-side handler's in-flight (frame-decoded + not-yet-processed) count. */
    fun currentTotalPendingProcessing(): Int = activeServerHandlers.sumOf { it.pendingProcessingCount() }

    /** Max per-stream in-flight count across all live handlers, or 0 if there are none. */
    fun maxPerStreamPendingProcessing(): Int = activeServerHandlers.maxOfOrNull { it.pendingProcessingCount() } ?: 0

    /** Registers an inbound stream and returns a RelayMessageSender for outbound writes. */
    fun handleIncomingStream(stream: Stream): RelayMessageSender {
        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] RelayService.handleIncomingStream called, remotePeer=${stream.remotePeerId()}")

        val sender = StreamRelayMessageSender(stream)
        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] StreamRelayMessageSender created for peer=${stream.remotePeerId()}")

        stream.pushHandler(ReadTimeoutHandler(60, TimeUnit.SECONDS))

        // Frame inbound traffic BEFORE it reaches RelayServerMessageHandler: libp2p delivers bytes
        // cut at arbitrary offsets, while the handler decodes length-prefixed JSON and needs whole
        // frames. This decoder buffers partial reads and strips the 4-byte length prefix.
        stream.pushHandler(LengthFieldBasedFrameDecoder(10_000_000, 0, 4, 0, 4))

        val handler = RelayServerMessageHandler(stream, sender, this)
        activeServerHandlers.add(handler)

        stream.pushHandler(handler)

        return sender
    }

    internal fun unregisterServerHandler(handler: RelayServerMessageHandler) {
        activeServerHandlers.remove(handler)
    }

    /**
     * Processes an incoming relay-level Stratium message received from a peer.
     * Returns the peerId registered on this stream after handling the message
     * (the new one after a register, null after unregistering it, otherwise unchanged).
     *
     * @param json the parsed JSON message
     * @param sender the RelayMessageSender for this stream (used for sending responses)
     * @param stream the underlying libp2p stream
     * @param registeredPeerId already-registered peerId for this stream, if any
     * @param inflightSink optional per-stream sink passed on to relay request handling
     */
    internal fun processIncomingMessage(
        json: JSONObject,
        sender: RelayMessageSender,
        stream: Stream,
        registeredPeerId: String?,
        inflightSink: InflightForwardSink? = null,
    ): String? {
        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Received message: ${json.toString().take(200)}")

        // Try to parse as relay message first
        val relayMsg = try {
            RelayProtocol.parseMessage(json)
        } catch (_: IllegalArgumentException) {
            // Not a relay message, try gossip
            try {
                GossipProtocol.parseMessage(json)
            } catch (_: Exception) {
                val type = json.optString("type", "unknown")
                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Ignoring unknown message type: $type")
                return registeredPeerId
            }
        }

        var newPeerId = registeredPeerId

        when (relayMsg) {
            is RelayProtocol.RelayRegister -> {
                handleRegister(relayMsg, sender, stream)
                newPeerId = relayMsg.peerId
            }
            is RelayProtocol.RelayUnregister -> {
                handleUnregister(relayMsg, sender)
                if (relayMsg.peerId == newPeerId) newPeerId = null
            }
            is RelayProtocol.RelayRequest -> {
                // Thread the per-stream in-flight forward sink through to request handling.
                handleRelayRequest(relayMsg, sender, inflightSink)
            }
            is RelayProtocol.RelayResponse -> {
                handleRelayResponse(relayMsg)
            }
            is RelayProtocol.RelayPing -> {
                handlePing(relayMsg, sender)
            }
            is RelayProtocol.RelayKeepalive -> {
                handleKeepalive(relayMsg)
            }
            // Gossip messages from registered peers
            is GossipProtocol.ServiceAnnouncement -> {
                if (urlProtocolDebugLogging) println("[RELAY] Received service announcement from registered peer: ${relayMsg.serviceIdentifier}")
                cacheServiceAnnouncement(relayMsg.serviceIdentifier, relayMsg.toJson())
                gossipHandler?.onServiceAnnouncement(relayMsg)
                val senderPeerId = newPeerId ?: stream.remotePeerId().toString()
                forwardGossipToRegisteredPeers(relayMsg.toJson(), senderPeerId)
            }
            is GossipProtocol.PeerAnnouncement -> {
                if (urlProtocolDebugLogging) println("[RELAY] Received peer announcement from registered peer: ${relayMsg.peerId}")
                gossipHandler?.onPeerAnnouncement(relayMsg)
                val senderPeerId = newPeerId ?: stream.remotePeerId().toString()
                forwardGossipToRegisteredPeers(relayMsg.toJson(), senderPeerId)
            }
            is GossipProtocol.TldResolverAnnouncement -> {
                if (urlProtocolDebugLogging) println("[RELAY] Received TLD resolver announcement from registered peer: ${relayMsg.descriptor.tld}")
                gossipHandler?.onTldResolverAnnouncement(relayMsg)
                // Only forward if the handler accepted it
                // Check by seeing if the resolver is now in the local list
                val accepted = gossipHandler?.onTldResolverQuery()?.any {
                    it.descriptor.tld == relayMsg.descriptor.tld &&
                        it.descriptor.signatureBase64 == relayMsg.descriptor.signatureBase64
                } ?: false
                if (accepted) {
                    val senderPeerId = newPeerId ?: stream.remotePeerId().toString()
                    forwardGossipToRegisteredPeers(relayMsg.toJson(), senderPeerId)
                }
            }
            is GossipProtocol.ServiceWithdrawal -> {
                if (urlProtocolDebugLogging) println("[RELAY] Received service withdrawal from registered peer: ${relayMsg.serviceIdentifier}")
                recordServiceWithdrawal(relayMsg.serviceIdentifier, relayMsg.providerPeerId, relayMsg.timestamp)
                gossipHandler?.onServiceWithdrawal(relayMsg)
                val senderPeerId = newPeerId ?: stream.remotePeerId().toString()
                forwardGossipToRegisteredPeers(relayMsg.toJson(), senderPeerId)
            }
            is RelayProtocol.DistanceVector -> {
                if (urlProtocolDebugLogging) println("[RELAY] Received distance_vector from ${relayMsg.sourcePeerId} with ${relayMsg.entries.size} entries")
                routingTable.processDistanceVector(relayMsg)
            }
            is LinkStateAdvertisement -> {
                val senderPeerId = newPeerId ?: stream.remotePeerId().toString()
                if (urlProtocolDebugLogging) println("[LINK-STATE] Received LSA from ${relayMsg.originPeerId} via $senderPeerId with ${relayMsg.links.size} links")
                processLinkStateAdvertisement(relayMsg, senderPeerId)
            }
        }

        return newPeerId
    }

    internal fun cleanupStreamRegistration(registeredPeerId: String, sender: RelayMessageSender) {
        val currentReg = registeredPeers[registeredPeerId]
        if (currentReg != null && matchesStreamSender(currentReg.controller, sender)) {
            registeredPeers.remove(registeredPeerId)
            routingTable.removeNeighbor(registeredPeerId)
            updateLocalLinkStateAdvertisement()
            // A stream close is not an authoritative withdrawal: clear this peer's cached
            // service announcements locally, but do NOT broadcast a ServiceWithdrawal.
            cachedServiceAnnouncements.entries.removeIf { it.key.startsWith("$registeredPeerId:") }
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Removed registration for peer $registeredPeerId (stream closed; cleared local cachedServiceAnnouncements for this peer; NOT broadcasting withdrawals — a transient stream close is not an authoritative withdrawal)")
        } else if (currentReg != null) {
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Stream closed for peer $registeredPeerId but registration belongs to a different stream - keeping registration")
        }
    }

}
