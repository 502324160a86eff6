package foundation.url.protocol

import community.kotlin.clocks.simple.Clock
import community.kotlin.clocks.simple.SystemClock
import io.libp2p.core.Host
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONObject

class RelayService(
    private val host: Host,
    private val peerRegistry: PeerRegistry,
    private val config: RelayConfig = RelayConfig(),
    private var gossipHandler: GossipHandler? = null,
    private val clock: Clock = SystemClock()
) : AutoCloseable {

    private val relayChunkBytes = 128 * 1024
    private val relayRequestChunkBytes = relayChunkBytes
    private val relayResponseChunkFetchWindow = 10
    internal val chunkAssemblyTtlMs = 60_000L
    private val responseChunkFetchHeader = "__relay_response_chunk_fetch__"
    private val responseChunkSeqHeader = "__relay_response_chunk_seq__"
    private val responseChunkSupportHeader = "__relay_supports_response_chunking__"
    private val chunkedTransfers = ConcurrentHashMap<String, ChunkAssembly>()
    private val outgoingChunkedResponses = ConcurrentHashMap<String, OutgoingChunkedResponse>()
    private val responseChunkEnvelopeMagic = "RCNK1\n"

    /** Set the gossip handler. */
    fun setGossipHandler(handler: GossipHandler) {
        this.gossipHandler = handler
    }

    private var alternativeRelaySelector: (() -> PeerInfo?)? = null

    fun setAlternativeRelaySelector(selector: () -> PeerInfo?) {
        this.alternativeRelaySelector = selector
    }

    private val started = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    private val registeredPeers = ConcurrentHashMap<String, RegisteredPeer>()

    private val routingTable = RoutingTable(host.peerId.toBase58(), clock)
    private val linkStateRoutingTable = LinkStateRoutingTable(host.peerId.toBase58(), clock)
    private val linkStateForwardingCounts = ConcurrentHashMap<String, AtomicInteger>()
    private val relayForwardingCounts = ConcurrentHashMap<String, AtomicInteger>()
    private val linkStateLinkCosts = ConcurrentHashMap<String, Long>()
    private val lastAdvertisedLinkSignature = AtomicReference<List<Pair<String, Long>>>(emptyList())
    private val relayWarningEffects = ConcurrentLinkedQueue<RelayWarningEffect>()

    private val cachedServiceAnnouncements = ConcurrentHashMap<String, JSONObject>()
    private val cacheWithdrawalTimestamps = ConcurrentHashMap<String, Long>()
    private var relayConnection: RelayConnection? = null
    private var requestHandler: ((RelayProtocol.RelayRequest) -> RelayProtocol.RelayResponse)? = null
    private var registeredRelayPeerId: String? = null
    private var registeredServices: List<String> = emptyList()
    private var connectedRelayPeerId: String? = null
    private var reconnectAttempts = 0
    private val baseReconnectDelayMs: Long = 5_000L
    private val maxReconnectDelayMs: Long = 600_000L
    private var currentReconnectDelayMs: Long = baseReconnectDelayMs
    private val maxSameRelayAttempts = 3
    private var consecutiveSameRelayFailures = 0

    fun setRequestHandler(handler: (RelayProtocol.RelayRequest) -> RelayProtocol.RelayResponse) {
        requestHandler = wrapWithChunking(handler)
    }

    private fun wrapWithChunking(
        handler: (RelayProtocol.RelayRequest) -> RelayProtocol.RelayResponse
    ): (RelayProtocol.RelayRequest) -> RelayProtocol.RelayResponse = { request ->
        val fetchTransferId = request.headers[responseChunkFetchHeader]
        if (!fetchTransferId.isNullOrEmpty()) {
            serveResponseChunk(request, fetchTransferId)
        } else {
            maybeChunkResponse(request, reassembleAndHandle(handler, request))
        }
    }

    private fun reassembleAndHandle(
        handler: (RelayProtocol.RelayRequest) -> RelayProtocol.RelayResponse,
        request: RelayProtocol.RelayRequest
    ): RelayProtocol.RelayResponse {
        if (request.totalChunks <= 1 || request.transferId.isEmpty()) {
            return handler(request)
        }

        val now = System.currentTimeMillis()
        chunkedTransfers.entries.removeIf { (_, assembly) ->
            now - assembly.createdAtMs > chunkAssemblyTtlMs
        }

        val assembly = chunkedTransfers.computeIfAbsent(request.transferId) {
            ChunkAssembly(totalChunks = request.totalChunks, createdAtMs = now)
        }
        if (request.totalChunks != assembly.totalChunks ||
            request.chunkSeq < 0 || request.chunkSeq >= assembly.totalChunks
        ) {
            return RelayProtocol.RelayResponse.error(
                requestId = request.requestId,
                sourcePeerId = request.targetPeerId,
                targetPeerId = request.sourcePeerId,
                error = "Request chunk ${request.chunkSeq} out of range for ${request.transferId}"
            )
        }
        val chunkData = Base64.getDecoder().decode(request.payload)
        if (chunkData.size > relayRequestChunkBytes) {
            return RelayProtocol.RelayResponse.error(
                requestId = request.requestId,
                sourcePeerId = request.targetPeerId,
                targetPeerId = request.sourcePeerId,
                error = "Request chunk ${request.chunkSeq} too large for ${request.transferId}"
            )
        }
        assembly.chunks[request.chunkSeq] = chunkData

        val complete = (0 until assembly.totalChunks).all { assembly.chunks.containsKey(it) }
        if (!complete) {
            return RelayProtocol.RelayResponse(
                requestId = request.requestId,
                sourcePeerId = request.targetPeerId,
                targetPeerId = request.sourcePeerId,
                payload = "",
                success = true,
                chunkAck = true
            )
        }

        chunkedTransfers.remove(request.transferId)
        val out = ByteArrayOutputStream()
        for (i in 0 until assembly.totalChunks) {
            val part = assembly.chunks[i] ?: ByteArray(0)
            out.write(part)
        }
        val fullPayload = Base64.getEncoder().encodeToString(out.toByteArray())

        val first = request.copy(
            payload = fullPayload,
            transferId = "",
            chunkSeq = 0,
            totalChunks = 1
        )
        return handler(first)
    }

    // Envelope: magic, transfer id, seq and total on separate lines, followed by the raw chunk bytes.
    private fun wrapResponseChunk(transferId: String, seq: Int, total: Int, data: ByteArray): String {
        val header = (responseChunkEnvelopeMagic + transferId + '\n' + seq + '\n' + total + '\n')
            .toByteArray(Charsets.ISO_8859_1)
        return Base64.getEncoder().encodeToString(header + data)
    }

    private fun parseResponseChunk(rawPayload: ByteArray): ParsedResponseChunk? {
        val magic = responseChunkEnvelopeMagic.toByteArray(Charsets.ISO_8859_1)
        if (rawPayload.size < magic.size) return null
        for (i in magic.indices) {
            if (rawPayload[i] != magic[i]) return null
        }
        var idx = magic.size
        fun nextLine(): String? {
            val start = idx
            while (idx < rawPayload.size && rawPayload[idx] != '\n'.code.toByte()) {
                idx++
            }
            if (idx >= rawPayload.size) return null
            return String(rawPayload, start, idx - start, Charsets.ISO_8859_1).also { idx++ }
        }
        val transferId = nextLine() ?: return null
        val seq = nextLine()?.toIntOrNull() ?: return null
        val total = nextLine()?.toIntOrNull() ?: return null
        return ParsedResponseChunk(
            transferId = transferId,
            seq = seq,
            total = total,
            data = rawPayload.copyOfRange(idx, rawPayload.size)
        )
    }

    private fun maybeChunkResponse(
        request: RelayProtocol.RelayRequest,
        response: RelayProtocol.RelayResponse
    ): RelayProtocol.RelayResponse {
        if (!response.success || response.chunkAck || response.payload.isEmpty()) return response
        val requesterSupportsResponseChunking =
            request.headers[responseChunkSupportHeader] == "true"
        if (!requesterSupportsResponseChunking) return response
        val raw = Base64.getDecoder().decode(response.payload)
        if (raw.size <= relayChunkBytes) return response

        val total = (raw.size + relayChunkBytes - 1) / relayChunkBytes
        val transferId = RelayProtocol.nextMessageId()
        val now = System.currentTimeMillis()
        outgoingChunkedResponses.entries.removeIf { (_, v) -> now - v.createdAtMs > chunkAssemblyTtlMs }
        outgoingChunkedResponses[transferId] = OutgoingChunkedResponse(raw, total, now)
        return response.copy(
            payload = wrapResponseChunk(transferId, 0, total, raw.copyOfRange(0, minOf(relayChunkBytes, raw.size)))
        )
    }

    private fun serveResponseChunk(request: RelayProtocol.RelayRequest, transferId: String): RelayProtocol.RelayResponse {
        val seq = request.headers[responseChunkSeqHeader]?.toIntOrNull() ?: 0
        val buffered = outgoingChunkedResponses[transferId]
            ?: return RelayProtocol.RelayResponse.error(
                requestId = request.requestId,
                sourcePeerId = request.targetPeerId,
                targetPeerId = request.sourcePeerId,
                error = "Unknown or expired response transfer $transferId (chunk $seq)"
            )
        val start = seq.toLong() * relayChunkBytes
        if (seq < 0 || start > buffered.raw.size) {
            return RelayProtocol.RelayResponse.error(
                requestId = request.requestId,
                sourcePeerId = request.targetPeerId,
                targetPeerId = request.sourcePeerId,
                error = "Response chunk $seq out of range for $transferId"
            )
        }
        val end = minOf(start.toInt() + relayChunkBytes, buffered.raw.size)
        val data = buffered.raw.copyOfRange(start.toInt(), end)
        if (seq >= buffered.totalChunks - 1) {
            outgoingChunkedResponses.remove(transferId)
        }
        return RelayProtocol.RelayResponse(
            requestId = request.requestId,
            sourcePeerId = request.targetPeerId,
            targetPeerId = request.sourcePeerId,
            payload = wrapResponseChunk(transferId, seq, buffered.totalChunks, data),
            success = true,
            chunkAck = false
        )
    }

    private val executor = Executors.newScheduledThreadPool(2) { r ->
        Thread(r, "RelayService-worker").apply { isDaemon = true }
    }

    private var keepaliveTask: ScheduledFuture<*>? = null
    private var reconnectionTask: ScheduledFuture<*>? = null
    private var listenerThread: Thread? = null
    private var listenerStopSignal: AtomicBoolean? = null
    private val taskLock = ReentrantLock()

    private val pendingRequests = ConcurrentHashMap<String, CompletableFuture<RelayProtocol.RelayResponse>>()
    private val REGISTERED_FORWARD_TIMEOUT_MS = 30_000L
    private val ROUTED_FORWARD_TIMEOUT_MS = 45_000L

    private val pendingPings = ConcurrentHashMap<String, CompletableFuture<RelayProtocol.RelayPong>>()

    private var consecutiveKeepaliveFailures = 0
    private val maxConsecutiveKeepaliveFailures = 2

    private val activeServerHandlers = CopyOnWriteArrayList<RelayServerMessageHandler>()

    fun getPeerId(): String = host.peerId.toBase58()

    fun isRelaying(): Boolean = config.enableRelay

    fun getRegisteredPeerCount(): Int = registeredPeers.size

    fun isRegisteredWithRelay(): Boolean = relayConnection != null

    fun getCurrentRelayPeerId(): String? = relayConnection?.relayPeerId

    fun getTargetRelayPeerId(): String? = connectedRelayPeerId

    companion object {
        const val DISTANCE_VECTOR_INTERVAL_MS = 30_000L
        const val ROUTING_PRUNE_INTERVAL_MS = 60_000L
        const val LINK_STATE_REFRESH_INTERVAL_MS = 100_000L
        const val CACHED_ANNOUNCEMENT_REPLAY_MAX_AGE_MS = 5 * 60_000L
    }

    internal class ChunkAssembly(
        val totalChunks: Int,
        val createdAtMs: Long
    ) {
        val chunks: ConcurrentHashMap<Int, ByteArray> = ConcurrentHashMap()
    }
    private class ParsedResponseChunk(
        val transferId: String,
        val seq: Int,
        val total: Int,
        val data: ByteArray
    )
    internal class OutgoingChunkedResponse(
        val raw: ByteArray,
        val totalChunks: Int,
        val createdAtMs: Long
    )

}
