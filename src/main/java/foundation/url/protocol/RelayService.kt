/*
 * Runs both sides of a peer relay. As a server it accepts registrations on inbound streams,
 * forwards RelayRequests to registered peers or along link-state and distance-vector routes, and
 * caches and replays service announcements. As a client it registers with one relay, answers
 * requests read by a listener thread, pings the relay on a schedule and reconnects with backoff.
 * Payloads above 128 KiB travel in chunks: reassembled by transfer id on the way in, buffered for
 * follow-up fetches on the way out. Replies meet their waiters through futures in pendingRequests
 * keyed by request id; start schedules the periodic tasks and close tears everything down once.
 */
package foundation.url.protocol

import community.kotlin.clocks.simple.Clock
import community.kotlin.clocks.simple.SystemClock
import foundation.url.protocol.RelayProtocol.RelayKeepalive
import foundation.url.protocol.RelayProtocol.RelayPing
import foundation.url.protocol.RelayProtocol.RelayPong
import foundation.url.protocol.RelayProtocol.RelayResponse
import io.libp2p.core.Host
import io.libp2p.core.PeerId
import io.libp2p.core.Stream
import io.libp2p.core.StreamPromise
import io.libp2p.core.multiformats.Multiaddr
import io.netty.handler.codec.LengthFieldBasedFrameDecoder
import io.netty.handler.timeout.ReadTimeoutHandler
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.channels.AsynchronousSocketChannel
import java.nio.channels.CompletionHandler
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.collections.ArrayDeque
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Relay service for Relay/NAT traversal.
 *
 * Enables nodes behind NAT to be reachable by connecting to a public relay
 * server. The relay forwards connections using circuit relay protocol.
 */
class RelayService(
    /** The libp2p host for network operations */
    internal val host: Host,
    /** Registry of known peers for routing decisions */
    private val peerRegistry: PeerRegistry,
    /** Configuration for relay behavior */
    private val config: RelayConfig = RelayConfig(),
    /** Gossip handler for broadcasting announcements and notifying about new peer registrations */
    private var gossipHandler: GossipHandler? = null,
    /** Clock abstraction for time operations */
    private val clock: Clock = SystemClock()
) : AutoCloseable {

    /**
     * This peer's base58 id. Private with the default accessor, so it adds no JVM getter that
     * would clash with [getPeerId].
     */
    private val peerId: String = host.peerId.toBase58()

    /**
     * Decoded bytes per chunk, 131,072. A payload is split when it exceeds this; for example
     * 300,000 bytes gives (300,000 + 131,071) / 131,072 = 3 chunks of 131,072, 131,072 and 37,856
     * bytes.
     */
    private val relayChunkBytes = 128 * 1024
    /**
     * Outgoing request chunks use the same size, and reassembleAndHandle refuses any incoming
     * request chunk whose decoded bytes exceed it.
     */
    private val relayRequestChunkBytes = relayChunkBytes
    /**
     * Cap on chunk-fetch requests issued ahead of the chunks received; after the first burst, each
     * newly received chunk triggers one more fetch.
     */
    private val relayResponseChunkFetchWindow = 10
    /**
     * Age after which a partial incoming assembly or a buffered outgoing response is dropped.
     * Expiry is checked only when a chunked request chunk arrives or a response is chunked, so
     * stale entries stay until then.
     */
    internal val chunkAssemblyTtlMs = 60_000L
    /**
     * Its value names a buffered response transfer; a request carrying a non-empty value is
     * answered from outgoingChunkedResponses without calling the user handler.
     */
    private val responseChunkFetchHeader = "__relay_response_chunk_fetch__"
    /**
     * Chunk index for a fetch; serveResponseChunk treats a missing or non-numeric value as 0.
     */
    private val responseChunkSeqHeader = "__relay_response_chunk_seq__"
    /**
     * Only the exact value "true" lets maybeChunkResponse split a response; requesters that omit
     * it get the whole payload in one message.
     */
    private val responseChunkSupportHeader = "__relay_supports_response_chunking__"
    /**
     * Incoming request chunks grouped by the sender's transferId until every index from 0 to
     * totalChunks - 1 is present.
     */
    private val chunkedTransfers = ConcurrentHashMap<String, ChunkAssembly>()
    /**
     * Full response bytes kept after the first chunk is sent inline, so later chunks can be served
     * by index; removed when the last index is served or by TTL expiry.
     */
    private val outgoingChunkedResponses = ConcurrentHashMap<String, OutgoingChunkedResponse>()
    /**
     * Leading bytes of a chunk envelope; a payload that does not start with them is treated by the
     * requester as a complete, unchunked response.
     */
    private val responseChunkEnvelopeMagic = "RCNK1\n"

    /** Set the gossip handler. */
    fun setGossipHandler(handler: GossipHandler) {
        // The stored handler is read at each use, so a handler set after construction takes effect
        // for later announcements, peer notifications and withdrawals.
        this.gossipHandler = handler
    }

    /**
     * Asked for a replacement relay when the registered relay is missing from the registry, and by
     * the reconnection task after maxSameRelayAttempts failures in a row.
     */
    private var alternativeRelaySelector: (() -> PeerInfo?)? = null

    fun setAlternativeRelaySelector(selector: () -> PeerInfo?) {
        this.alternativeRelaySelector = selector
    }

    // Runtime state
    private val started = AtomicBoolean(false)
    /**
     * Set once by close and never reset; announceAsRelay, registerWithRelay, the listener loop and
     * the reconnection task all stop or refuse once it is true.
     */
    private val closed = AtomicBoolean(false)

    /** Peers registered with this relay */
    private val registeredPeers = ConcurrentHashMap<String, RegisteredPeer>()

    /** Distance vector routing table (Bellman-Ford) */
    private val routingTable = RoutingTable(host.peerId.toBase58(), clock)
    /** Link-state routing table. */
    private val linkStateRoutingTable = LinkStateRoutingTable(host.peerId.toBase58(), clock)
    /** Link-state hop counts by local neighbor for diagnostics and tests. */
    private val linkStateForwardingCounts = ConcurrentHashMap<String, AtomicInteger>()
    /** Relay hop counts by local neighbor for diagnostics and tests. */
    private val relayForwardingCounts = ConcurrentHashMap<String, AtomicInteger>()
    /** Configured costs for currently reachable direct link-state links. */
    private val linkStateLinkCosts = ConcurrentHashMap<String, Long>()
    /** Most recently advertised local direct-link signature. */
    private val lastAdvertisedLinkSignature = AtomicReference<List<Pair<String, Long>>>(emptyList())
    /** Diagnostic queue for active relay warning/quarantine effects. */
    private val relayWarningEffects = ConcurrentLinkedQueue<RelayWarningEffect>()

    /**
     * Cached service announcements for replay to newly registered peers.
     * Key is serviceId, value is the announcement JSON.
     */
    private val cachedServiceAnnouncements = ConcurrentHashMap<String, JSONObject>()
    /**
     * Withdrawal timestamps keyed by "serviceIdentifier::providerPeerId".
     * Consulted by [cacheServiceAnnouncement] to discard any cache write whose
     * announcement timestamp is <= the recorded withdrawal timestamp, preventing
     * resurrection of withdrawn services.
     */
    private val cacheWithdrawalTimestamps = ConcurrentHashMap<String, Long>()
    /** Relay connection if we're connected via a relay */
    private var relayConnection: RelayConnection? = null
    /**
     * Holds the handler already wrapped by wrapWithChunking. unregisterFromRelay sets it to null,
     * which also makes the next reconnection run return without scheduling another.
     */
    private var requestHandler: ((RelayProtocol.RelayRequest) -> RelayProtocol.RelayResponse)? = null
    /**
     * Relay the client is meant to be registered with; doRegisterWithRelay and the reconnection
     * task may replace it with an alternative relay's id.
     */
    private var registeredRelayPeerId: String? = null
    /**
     * Services sent again in each RelayRegister when reconnecting.
     */
    private var registeredServices: List<String> = emptyList()
    /**
     * Set after a successful registration or reconnection and cleared whenever the connection is
     * marked dead, so it can differ from registeredRelayPeerId while reconnecting.
     */
    private var connectedRelayPeerId: String? = null
    /**
     * Counts reconnection runs that found no connection since the last success; reset to 0 on
     * success.
     */
    private var reconnectAttempts = 0
    private val baseReconnectDelayMs: Long = 1000L
    private val maxReconnectDelayMs: Long = 60000L
    /**
     * Delay used when the next reconnection run is scheduled. It doubles after each failed attempt
     * (1,000, 2,000, 4,000 ... 32,000, then capped at 60,000 ms) and returns to 1,000 on success
     * or while connected.
     */
    private var currentReconnectDelayMs: Long = baseReconnectDelayMs
    /**
     * After this many consecutive failures against one relay, the reconnection task asks
     * alternativeRelaySelector for another relay.
     */
    private val maxSameRelayAttempts = 3
    /**
     * Reset on success, on switching relay and on any run that finds the connection alive.
     */
    private var consecutiveSameRelayFailures = 0

    /**
     * Wrapping means chunk fetches and request reassembly are handled here, and the given handler
     * sees only whole requests.
     */
    fun setRequestHandler(handler: (RelayProtocol.RelayRequest) -> RelayProtocol.RelayResponse) {
        requestHandler = wrapWithChunking(handler)
    }

    /**
     * Every request handler installed in this class goes through this wrapper, so peers can send
     * chunked requests and fetch chunked responses without the handler knowing.
     */
    private fun wrapWithChunking(
        handler: (RelayProtocol.RelayRequest) -> RelayProtocol.RelayResponse
    ): (RelayProtocol.RelayRequest) -> RelayProtocol.RelayResponse = { request ->
        val fetchTransferId = request.headers[responseChunkFetchHeader]
        if (!fetchTransferId.isNullOrEmpty()) {
            // A follow-up fetch for a later response chunk; the wrapped handler is not called.
            serveResponseChunk(request, fetchTransferId)
        } else {
            // Reassembly may return a chunk acknowledgement instead of calling the handler;
            // maybeChunkResponse passes such acks through unchanged.
            maybeChunkResponse(request, reassembleAndHandle(handler, request))
        }
    }

    /**
     * Collects request chunks into chunkedTransfers and calls the handler once, with the joined
     * payload, when the last missing index arrives. Each earlier chunk is answered with an empty
     * successful acknowledgement so the sender can send the next one.
     */
    private fun reassembleAndHandle(
        handler: (RelayProtocol.RelayRequest) -> RelayProtocol.RelayResponse,
        request: RelayProtocol.RelayRequest
    ): RelayProtocol.RelayResponse {
        // Unchunked requests go straight to the handler.
        if (request.totalChunks <= 1 || request.transferId.isEmpty()) {
            return handler(request)
        }

        // Ages use wall-clock time from System.currentTimeMillis, not the injected clock.
        val now = System.currentTimeMillis()
        // Drops assemblies older than chunkAssemblyTtlMs before looking up this transfer, so a
        // sender that stopped halfway stops holding memory once other chunked traffic arrives.
        chunkedTransfers.entries.removeIf { (_, assembly) ->
            now - assembly.createdAtMs > chunkAssemblyTtlMs
        }

        // The first chunk seen for a transfer fixes its chunk count; later chunks must agree with
        // it.
        val assembly = chunkedTransfers.computeIfAbsent(request.transferId) {
            ChunkAssembly(totalChunks = request.totalChunks, createdAtMs = now)
        }
        // Example: with totalChunks 3, a seq of 3 or -1, or a chunk claiming totalChunks 4, is
        // refused. The assembly is kept and the other chunks can still complete it.
        if (request.totalChunks != assembly.totalChunks ||
            request.chunkSeq < 0 || request.chunkSeq >= assembly.totalChunks
        ) {
            return RelayProtocol.RelayResponse.error(
                requestId = request.requestId,
                sourcePeerId = request.targetPeerId,
                targetPeerId = request.sourcePeerId,
                errorMessage = "Request chunk ${request.chunkSeq} out of range for ${request.transferId}"
            )
        }
        // A payload that is not valid Base64 throws here; the callers of the request handler turn
        // the exception into an error response.
        val chunkData = Base64.getDecoder().decode(request.payload)
        if (chunkData.size > relayRequestChunkBytes) {
            return RelayProtocol.RelayResponse.error(
                requestId = request.requestId,
                sourcePeerId = request.targetPeerId,
                targetPeerId = request.sourcePeerId,
                errorMessage = "Request chunk ${request.chunkSeq} too large for ${request.transferId}"
            )
        }
        // A repeated index replaces the earlier bytes rather than failing.
        assembly.chunks[request.chunkSeq] = chunkData

        // Completeness is checked by scanning every index, so chunks may arrive in any order.
        val complete = (0 until assembly.totalChunks).all { assembly.chunks.containsKey(it) }
        if (!complete) {
            // Acknowledges a stored chunk. The sending loops check only success, and chunkAck also
            // keeps maybeChunkResponse from touching it.
            return RelayProtocol.RelayResponse(
                requestId = request.requestId,
                sourcePeerId = request.targetPeerId,
                targetPeerId = request.sourcePeerId,
                payload = "",
                success = true,
                chunkAck = true
            )
        }

        // Removed before the handler runs, so a resend of the same transferId starts a fresh
        // assembly.
        chunkedTransfers.remove(request.transferId)
        val out = ByteArrayOutputStream()
        for (i in 0 until assembly.totalChunks) {
            val part = assembly.chunks[i] ?: ByteArray(0)
            out.write(part)
        }
        // Re-encoded so the handler receives the same Base64 form as an unchunked request.
        val fullPayload = Base64.getEncoder().encodeToString(out.toByteArray())

        // The handler sees an ordinary single request: requestId, path and headers come from the
        // chunk that completed the set, and the chunk fields are reset.
        val reassembled = request.copy(
            payload = fullPayload,
            transferId = "",
            chunkSeq = 0,
            totalChunks = 1
        )
        return handler(reassembled)
    }

    // Envelope: magic, transfer id, seq and total on separate lines, followed by the raw chunk bytes.
    private fun wrapResponseChunk(transferId: String, seq: Int, total: Int, data: ByteArray): String {
        // Header characters are encoded as ISO-8859-1, one byte each, which parseResponseChunk
        // reverses. Example: transfer t1, seq 2, total 5 gives the magic, then the lines t1, 2 and
        // 5 each ended by a newline, then the data bytes, all Base64-encoded together. A transfer
        // id therefore must not contain a newline.
        val header = (responseChunkEnvelopeMagic + transferId + '\n' + seq + '\n' + total + '\n')
            .toByteArray(Charsets.ISO_8859_1)
        return Base64.getEncoder().encodeToString(header + data)
    }

    /**
     * Returns null for anything that is not a complete envelope: wrong magic, a header line
     * without its terminating newline, or a non-numeric seq or total.
     */
    private fun parseResponseChunk(rawPayload: ByteArray): ParsedResponseChunk? {
        val magic = responseChunkEnvelopeMagic.toByteArray(Charsets.ISO_8859_1)
        // Shorter than the magic, so it cannot be an envelope.
        if (rawPayload.size < magic.size) return null
        for (i in magic.indices) {
            if (rawPayload[i] != magic[i]) return null
        }
        // idx walks the header; after the three lines it points at the first data byte.
        var idx = magic.size
        // Reads up to the next newline and moves idx past it. Returns null if the payload ends
        // first, so a truncated header is not an envelope.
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
        // The data is copied out, so the result does not share the payload array.
        return ParsedResponseChunk(
            transferId = transferId,
            seq = seq,
            total = total,
            data = rawPayload.copyOfRange(idx, rawPayload.size)
        )
    }

    /**
     * Splits a large successful response into chunks only when the requester said it can fetch
     * them. The first chunk replaces the payload and the rest wait in outgoingChunkedResponses.
     */
    private fun maybeChunkResponse(
        request: RelayProtocol.RelayRequest,
        response: RelayProtocol.RelayResponse
    ): RelayProtocol.RelayResponse {
        // Errors, chunk acknowledgements and empty payloads are never chunked.
        if (!response.success || response.chunkAck || response.payload.isEmpty()) return response
        val requesterSupportsResponseChunking =
            request.headers[responseChunkSupportHeader] == "true"
        if (!requesterSupportsResponseChunking) return response
        val raw = Base64.getDecoder().decode(response.payload)
        // The size test is on decoded bytes: exactly 131,072 bytes still goes whole.
        if (raw.size <= relayChunkBytes) return response

        // Ceiling division; for example 300,000 bytes gives 3 chunks.
        val total = (raw.size + relayChunkBytes - 1) / relayChunkBytes
        // A fresh id keys the buffer and is echoed in every chunk envelope and fetch header.
        val transferId = RelayProtocol.nextMessageId()
        val now = System.currentTimeMillis()
        // Purges buffers the requester abandoned before adding another.
        outgoingChunkedResponses.entries.removeIf { (_, v) -> now - v.createdAtMs > chunkAssemblyTtlMs }
        // The whole response is kept, including the part already sent inline, because fetches
        // address chunks by index from the start.
        outgoingChunkedResponses[transferId] = OutgoingChunkedResponse(raw, total, now)
        // Other response fields, including requestId and success, are kept; only the payload
        // becomes the chunk-0 envelope.
        return response.copy(
            payload = wrapResponseChunk(transferId, 0, total, raw.copyOfRange(0, minOf(relayChunkBytes, raw.size)))
        )
    }

    /**
     * Answers one fetch by slicing the buffered response at seq × 131,072 bytes and wrapping the
     * slice in an envelope with the transfer's chunk count.
     */
    private fun serveResponseChunk(request: RelayProtocol.RelayRequest, transferId: String): RelayProtocol.RelayResponse {
        val seq = request.headers[responseChunkSeqHeader]?.toIntOrNull() ?: 0
        // Unknown when never created, already fully served, or purged by TTL.
        val buffered = outgoingChunkedResponses[transferId]
            ?: return RelayProtocol.RelayResponse.error(
                requestId = request.requestId,
                sourcePeerId = request.targetPeerId,
                targetPeerId = request.sourcePeerId,
                errorMessage = "Unknown or expired response transfer $transferId (chunk $seq)"
            )
        // Computed as Long so a huge seq cannot overflow Int before the range check; seq 3 starts
        // at 393,216.
        val start = seq.toLong() * relayChunkBytes
        // A start exactly equal to the buffer size passes and yields an empty slice.
        if (seq < 0 || start > buffered.raw.size) {
            return RelayProtocol.RelayResponse.error(
                requestId = request.requestId,
                sourcePeerId = request.targetPeerId,
                targetPeerId = request.sourcePeerId,
                errorMessage = "Response chunk $seq out of range for $transferId"
            )
        }
        // The last chunk is shorter: for 300,000 bytes, seq 2 covers 262,144 up to 300,000.
        val end = minOf(start.toInt() + relayChunkBytes, buffered.raw.size)
        val data = buffered.raw.copyOfRange(start.toInt(), end)
        // Serving the last index, or any beyond it, releases the buffer; lower indexes can be
        // fetched again until then.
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

    /** Scheduler for periodic tasks */
    private val executor = Executors.newScheduledThreadPool(2) { r ->
        Thread(r, "RelayService-worker").apply { isDaemon = true }
    }

    /** Scheduled keepalive task. */
    private var keepaliveTask: ScheduledFuture<*>? = null
    /**
     * Guarded by taskLock. Kept so registerWithRelay starts only one reconnection chain and so
     * unregister and close can cancel it.
     */
    private var reconnectionTask: ScheduledFuture<*>? = null
    /**
     * Listener for the current client connection; replaced at each registration.
     */
    private var listenerThread: Thread? = null
    /**
     * Stop flag owned by the current listener thread. A new flag is created per thread, so
     * stopping an old listener cannot stop its replacement.
     */
    private var listenerStopSignal: AtomicBoolean? = null
    /** Lock for keepalive task management. */
    private val taskLock = ReentrantLock()

    /**
     * Futures for requests awaiting a reply, keyed by requestId and completed by
     * handleRelayResponse. Used both for requests this peer sends to registered peers and for
     * requests it forwards; each waiter removes its own entry.
     */
    private val pendingRequests = ConcurrentHashMap<String, CompletableFuture<RelayProtocol.RelayResponse>>()
    /**
     * Reply wait for a request forwarded straight to a registered peer.
     */
    private val REGISTERED_FORWARD_TIMEOUT_MS = 30_000L
    /**
     * Longer wait for a request forwarded to a next hop, from which it may travel further.
     */
    private val ROUTED_FORWARD_TIMEOUT_MS = 45_000L

    /**
     * Pong futures keyed by ping id. The keepalive task registers them and the listener thread
     * completes them when the pong arrives.
     */
    private val pendingPings = ConcurrentHashMap<String, CompletableFuture<RelayProtocol.RelayPong>>()

    /**
     * Touched from the keepalive task; reset at each startKeepalive and on each answered ping.
     */
    private var consecutiveKeepaliveFailures = 0
    /**
     * Three missed or failed pings in a row mark the relay connection dead.
     */
    private val maxConsecutiveKeepaliveFailures = 3

    // Live server-side inbound handlers, tracked so their pending-processing counts can be observed.
    private val activeServerHandlers = CopyOnWriteArrayList<RelayServerMessageHandler>()

    /**
     * Same value as peerId, derived again from the host on each call.
     */
    fun getPeerId(): String = host.peerId.toBase58()

    fun isRelaying(): Boolean = config.enableRelay

    fun getRegisteredPeerCount(): Int = registeredPeers.size

    /**
     * True while a client connection object is held, even before the keepalive has noticed a dead
     * link.
     */
    fun isRegisteredWithRelay(): Boolean = relayConnection != null

    /**
     * Relay of the live connection. getTargetRelayPeerId instead is set only after a completed
     * registration and cleared with the connection.
     */
    fun getCurrentRelayPeerId(): String? = relayConnection?.relayPeerId

    fun getTargetRelayPeerId(): String? = connectedRelayPeerId

    /**
     * Periods in milliseconds for the scheduled routing tasks, and the age limit for replaying
     * cached announcements.
     */
    companion object {
        const val DISTANCE_VECTOR_INTERVAL_MS = 30_000L
        const val ROUTING_PRUNE_INTERVAL_MS = 60_000L
        const val LINK_STATE_REFRESH_INTERVAL_MS = 100_000L
        /**
         * 300,000 ms. A cached announcement whose provider has no live registration is replayed to
         * a new peer only if younger than this.
         */
        const val CACHED_ANNOUNCEMENT_REPLAY_MAX_AGE_MS = 5 * 60_000L
    }

    /**
     * Per-transfer buffer for incoming request chunks; the concurrent map lets chunk stores
     * proceed without an extra lock.
     */
    internal class ChunkAssembly(
        val totalChunks: Int,
        val createdAtMs: Long
    ) {
        val chunks: ConcurrentHashMap<Int, ByteArray> = ConcurrentHashMap()
    }
    /** One chunk of a chunked relay response: transfer id, position, total count and the chunk bytes. */
    private class ParsedResponseChunk(
        val transferId: String,
        val seq: Int,
        val total: Int,
        val data: ByteArray
    )
    /**
     * Buffered response for chunk fetches: full bytes, chunk count and creation time for TTL
     * expiry.
     */
    internal class OutgoingChunkedResponse(
        val raw: ByteArray,
        val totalChunks: Int,
        val createdAtMs: Long
    )

    /**
     * Start relay service (periodic tasks, etc.).
     */
    fun start() {
        /**
         * Only the first call schedules anything. The cleanup task first runs after
         * registrationTimeoutMs and then every half of it, e.g. at 60,000 ms and then every 30,000
         * ms; the other tasks run at their fixed intervals.
         */
        if (!started.compareAndSet(false, true)) {
            return
        }

        // Start cleanup task
        executor.scheduleAtFixedRate(
            { cleanupExpiredRegistrations() },
            config.registrationTimeoutMs,
            config.registrationTimeoutMs / 2,
            TimeUnit.MILLISECONDS
        )

        // Start distance-vector broadcast task (every 30 seconds)
        executor.scheduleAtFixedRate(
            { broadcastDistanceVector() },
            DISTANCE_VECTOR_INTERVAL_MS,
            DISTANCE_VECTOR_INTERVAL_MS,
            TimeUnit.MILLISECONDS
        )

        // Start route pruning task (every 60 seconds)
        executor.scheduleAtFixedRate(
            {
                // Staleness of distance-vector routes is decided by RoutingTable.
                routingTable.pruneStaleRoutes()
            },
            ROUTING_PRUNE_INTERVAL_MS,
            ROUTING_PRUNE_INTERVAL_MS,
            TimeUnit.MILLISECONDS
        )

        // Start link-state advertisement expiry task (every 60 seconds).
        executor.scheduleAtFixedRate(
            {
                // Expires stale link-state advertisements every 60,000 ms, separately from the
                // refresh period.
                linkStateRoutingTable.expireStaleAdvertisements()
            },
            60_000,
            60_000,
            TimeUnit.MILLISECONDS
        )

        // Periodically refresh and flood the local direct-link advertisement.
        executor.scheduleAtFixedRate(
            { refreshLocalLinkStateAdvertisement() },
            LINK_STATE_REFRESH_INTERVAL_MS,
            LINK_STATE_REFRESH_INTERVAL_MS,
            TimeUnit.MILLISECONDS
        )

        // Announce ourselves if we're a relay
        if (isRelaying()) {
            // Announced once immediately, so peers learn of this relay without waiting for the
            // first interval.
            announceAsRelay()
            // Periodically re-announce when an interval is configured.
            val announceIntervalMs = config.relayAnnounceIntervalMs
            // A zero or negative interval means announcing only at start.
            if (announceIntervalMs > 0) {
                executor.scheduleAtFixedRate(
                    {
                        // Caught because a ScheduledExecutorService cancels later runs of a
                        // periodic task once a run throws.
                        try {
                            announceAsRelay()
                        } catch (e: Exception) {
                            if (urlProtocolDebugLogging) println("[RELAY] Periodic re-announce failed: ${e.message}")
                        }
                    },
                    announceIntervalMs,
                    announceIntervalMs,
                    TimeUnit.MILLISECONDS
                )
            }
        }
    }

    /**
     * Broadcast distance-vector routing table to all peers.
     */
    private fun broadcastDistanceVector() {
        // Everything is caught so the periodic schedule keeps running, and one peer's send failure
        // does not skip the others.
        try {
            // Send DV to registered peers
            for ((peerId, registered) in registeredPeers) {
                try {
                    // Generated per recipient by passing its id, so each neighbor can get a
                    // different vector.
                    val dv = routingTable.generateDistanceVector(peerId)
                    registered.controller.sendMessage(dv.toJson())
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) println("[ROUTING] Failed to send distance_vector to $peerId: ${e.message}")
                }
            }

            // Send DV to relay connection
            relayConnection?.let { conn ->
                try {
                    // The client-side relay gets its own vector too.
                    val dv = routingTable.generateDistanceVector(conn.relayPeerId)
                    conn.sendMessage(dv.toJson())
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) println("[ROUTING] Failed to send distance_vector to relay: ${e.message}")
                }
            }

            if (urlProtocolDebugLogging) println("[ROUTING] Broadcast distance_vector to ${registeredPeers.size} peers + relay")
        } catch (e: Exception) {
            if (urlProtocolDebugLogging) println("[ROUTING] Error broadcasting distance_vector: ${e.message}")
        }
    }

    /**
     * Link-state next-hop table.
     */
    fun linkStateNextHopTable(): Map<String, String> = linkStateRoutingTable.nextHopTable()

    /**
     * Link-state forwards by local next hop.
     */
    fun linkStateForwardingCountsByNextHop(): Map<String, Int> =
        linkStateForwardingCounts.mapValues { it.value.get() }.toSortedMap()

    /** Relay forwards by local next hop. */
    fun relayForwardingCountsByNextHop(): Map<String, Int> =
        relayForwardingCounts.mapValues { it.value.get() }.toSortedMap()

    /**
     * Snapshot of active relay warning/quarantine effects for diagnostics.
     */
    fun relayWarningEffectsSnapshot(): List<RelayWarningEffect> =
        relayWarningEffects.toList()

    /**
     * Override the current local cost for a reachable direct link.
     */
    fun setDirectLinkCostForTesting(peerId: String, cost: Long) {
        // Invalid input throws IllegalArgumentException before any state changes.
        require(peerId.isNotBlank()) { "Invalid direct link cost override: peerId must not be blank." }
        require(cost > 0) { "Invalid direct link cost override for peer '$peerId': cost was $cost, but link costs must be positive." }
        // The cost is advertised only while the peer is a live registered peer or the connected
        // relay; otherwise it waits in linkStateLinkCosts until the link appears.
        linkStateLinkCosts[peerId] = cost
        // Forced, so the advertisement floods even when the signature comparison would treat it as
        // unchanged.
        updateLocalLinkStateAdvertisement(force = true)
    }

    /**
     * Process a link-state advertisement, reflooding it when the routing table
     * asks for it. Returns whether the advertisement was accepted.
     */
    fun receiveLinkStateAdvertisement(advertisement: LinkStateAdvertisement): Boolean {
        // Unlike processLinkStateAdvertisement, a reflood here goes to every neighbor, with no
        // sender excluded.
        val decision = linkStateRoutingTable.processAdvertisement(advertisement)
        if (decision.shouldReflood) {
            broadcastLinkStateAdvertisement(advertisement)
        }
        // Acceptance and reflooding are separate decisions of the routing table.
        return decision.accepted
    }

    /**
     * Force a fresh local direct-links advertisement to be flooded.
     *
     * Also scheduled periodically by [start].
     */
    fun refreshLocalLinkStateAdvertisement() {
        // The routing table supplies a fresh local advertisement; its links become the recorded
        // signature.
        val advertisement = linkStateRoutingTable.refreshLocalAdvertisement()
        // Recorded so the next updateLocalLinkStateAdvertisement sees no change and does not flood
        // the same links again.
        lastAdvertisedLinkSignature.set(advertisement.links.map { it.peerId to it.cost })
        broadcastLinkStateAdvertisement(advertisement)
    }

    /**
     * Flood a new local LSA only when the observable direct-link signature
     * changes, or always when [force] is set.
     */
    private fun updateLocalLinkStateAdvertisement(force: Boolean = false) {
        // Current live links with their costs, sorted, so equal sets give equal signatures.
        val links = currentDirectLinkStateLinks()
        val newSignature = links.map { it.peerId to it.cost }
        // Stored even when nothing is sent, so the next call compares against this state. Example:
        // a previous signature [(A,1),(R,12)] and a new [(A,1),(R,12)] returns without flooding; a
        // new (R,15) floods.
        val previousSignature = lastAdvertisedLinkSignature.getAndSet(newSignature)
        if (!force && previousSignature == newSignature) {
            return
        }

        // The routing table turns the links into a new local advertisement, which is then flooded
        // to every neighbor.
        val advertisement = linkStateRoutingTable.setLocalLinks(links)
        broadcastLinkStateAdvertisement(advertisement)
    }

    /**
     * Direct links are the registered peers and the client relay whose sender is still open. Each
     * costs its measured or configured value, or 1 when none is known.
     */
    private fun currentDirectLinkStateLinks(): List<LinkStateAdvertisement.Link> {
        // A map keyed by peer id, so a peer that is both registered and the relay appears once,
        // with the relay entry written last.
        val links = linkedMapOf<String, Long>()

        for ((peerId, registration) in registeredPeers) {
            if (!registration.controller.isClosed) {
                links[peerId] = linkStateLinkCosts[peerId] ?: 1L
            }
        }

        relayConnection?.let { connection ->
            if (!connection.controller.isClosed) {
                links[connection.relayPeerId] = linkStateLinkCosts[connection.relayPeerId] ?: 1L
            }
        }

        // Sorted by peer id then cost, so the signature does not depend on map iteration order.
        return links.entries
            .map { (peerId, cost) -> LinkStateAdvertisement.Link(peerId, cost) }
            .sortedWith(compareBy<LinkStateAdvertisement.Link>({ it.peerId }).thenBy { it.cost })
    }

    /**
     * Sends one LSA to every registered peer and to the client relay, skipping excludePeerId, and
     * returns how many sends did not throw.
     */
    private fun broadcastLinkStateAdvertisement(
        advertisement: LinkStateAdvertisement,
        excludePeerId: String? = null
    ): Int {
        val json = advertisement.toJson()
        var sent = 0

        for ((peerId, registered) in registeredPeers) {
            // Skips the neighbor the LSA came from, so it is not echoed back.
            if (peerId == excludePeerId) continue
            try {
                registered.controller.sendMessage(json)
                sent++
            } catch (e: Exception) {
                if (urlProtocolDebugLogging) println("[LINK-STATE] Failed to send LSA from ${advertisement.originPeerId} to $peerId: ${e.message}")
            }
        }

        relayConnection?.let { conn ->
            if (conn.relayPeerId != excludePeerId) {
                try {
                    conn.sendMessage(json)
                    sent++
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) println("[LINK-STATE] Failed to send LSA from ${advertisement.originPeerId} to relay ${conn.relayPeerId}: ${e.message}")
                }
            }
        }

        // Failed sends are only logged and are not counted.
        return sent
    }

    /**
     * An LSA received from a neighbor is reflooded, when the table asks for it, to every neighbor
     * except the one it arrived from.
     */
    private fun processLinkStateAdvertisement(advertisement: LinkStateAdvertisement, senderPeerId: String) {
        val decision = linkStateRoutingTable.processAdvertisement(advertisement)
        if (decision.shouldReflood) {
            broadcastLinkStateAdvertisement(advertisement, excludePeerId = senderPeerId)
        }
    }

    /**
     * The counter is created on the first forward to a next hop and incremented atomically after
     * that.
     */
    private fun recordRelayForwarding(nextHopPeerId: String) {
        relayForwardingCounts.computeIfAbsent(nextHopPeerId) { AtomicInteger(0) }.incrementAndGet()
    }

    /**
     * Announce this peer as a relay via gossip.
     */
    fun announceAsRelay() {
        // Non-relays never announce.
        if (!isRelaying()) {
            return
        }

        if (closed.get()) {
            return
        }

        // Public or discovered addresses, as chosen by PublicAddressDiscovery for this host's
        // listeners.
        val effectiveAddrs = PublicAddressDiscovery.getEffectiveAddresses(host.listenAddresses(), getPeerId())

        // Reports the registrations held at this moment as the current client count; maxClients
        // comes from config.
        val announcement = RelayProtocol.RelayAnnouncement(
            messageId = RelayProtocol.nextMessageId(),
            peerId = getPeerId(),
            multiaddresses = effectiveAddrs,
            maxClients = config.maxClients,
            currentClients = registeredPeers.size
        )

        // Without a gossip handler the announcement is built but not sent.
        if (gossipHandler != null) {
            broadcastRelayAnnouncement(announcement)
        }
    }

    /**
     * Broadcast relay announcement via gossip.
     */
    private fun broadcastRelayAnnouncement(announcement: RelayProtocol.RelayAnnouncement) {
        // Returns without sending when no gossip handler is set; the logged count is whatever
        // broadcastGossipMessage reports.
        val gossip = gossipHandler ?: return
        val broadcastCount = gossip.broadcastGossipMessage(announcement.toJson())
        if (urlProtocolDebugLogging) println("[RELAY] Broadcast relay announcement to $broadcastCount peers: ${announcement.peerId}")
    }

    /**
     * Forward gossip message to all registered (reservation-holding) peers except the sender.
     */
    fun forwardGossipToRegisteredPeers(message: JSONObject, excludePeerId: String? = null): Int {
        // Counts only sends that did not throw; a failed peer is logged and skipped.
        var count = 0
        // Used for logging only.
        val msgType = message.optString("type", "unknown")
        for ((peerId, reg) in registeredPeers) {
            // excludePeerId keeps a message from going back to the peer it came from.
            if (peerId != excludePeerId) {
                try {
                    reg.controller.sendMessage(message)
                    if (urlProtocolDebugLogging) println("[RELAY] Forwarded $msgType to peer $peerId")
                    count++
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) println("[RELAY] Failed to forward gossip to registered peer $peerId: ${e.message}")
                }
            }
        }
        return count
    }

    /**
     * Store a full service announcement JSON (including attributes) in the relay cache.
     *
     * If a withdrawal timestamp is recorded for this (serviceIdentifier, providerPeerId)
     * pair, any write whose `timestamp` is <= that value is silently discarded.
     */
    fun cacheServiceAnnouncement(serviceIdentifier: String, message: JSONObject) {
        // A non-relay keeps no announcement cache.
        if (!config.enableRelay) return
        // Announcements without providerPeerId skip the withdrawal check.
        val providerPeerId = message.optString("providerPeerId", "")
        // A missing timestamp reads as 0, which loses to any recorded withdrawal of 0 or more.
        val announcementTimestamp = message.optLong("timestamp", 0L)
        if (providerPeerId.isNotEmpty()) {
            val tombstoneKey = "$serviceIdentifier::$providerPeerId"
            val withdrawalTs = cacheWithdrawalTimestamps[tombstoneKey]
            // Example: with a withdrawal recorded at 1,000, an announcement stamped 1,000 is
            // discarded and one stamped 1,001 is cached.
            if (withdrawalTs != null && announcementTimestamp <= withdrawalTs) {
                if (urlProtocolDebugLogging) println("[RELAY] Rejecting stale cache write for '$serviceIdentifier' from ${providerPeerId.takeLast(8)} — announcement ts=$announcementTimestamp <= recorded withdrawal ts=$withdrawalTs")
                return
            }
        }
        // Keyed by service identifier alone, so a later announcement from any provider replaces
        // the cached one.
        cachedServiceAnnouncements[serviceIdentifier] = message
    }

    /**
     * Records that the given service identifier has been withdrawn.
     * If a cached announcement matches this service and provider, it is removed.
     */
    fun recordServiceWithdrawal(serviceIdentifier: String, providerPeerId: String, timestamp: Long) {
        // Non-relays, and withdrawals without a provider, record nothing.
        if (!config.enableRelay || providerPeerId.isEmpty()) return
        val withdrawalKey = "$serviceIdentifier::$providerPeerId"
        // Keeps the larger timestamp, so an out-of-order older withdrawal cannot lower the
        // threshold: 500 then 300 leaves 500.
        cacheWithdrawalTimestamps.merge(withdrawalKey, timestamp) { new, old -> maxOf(old, new) }

        // Remove existing cached announcement if it matches the withdrawn provider
        val cached = cachedServiceAnnouncements[serviceIdentifier]
        // A cached announcement from another provider of the same service stays.
        if (cached != null && cached.optString("providerPeerId", "") == providerPeerId) {
            // Only an announcement no newer than the withdrawal is removed; a newer
            // re-announcement survives.
            if (cached.optLong("timestamp", 0) <= timestamp) {
                cachedServiceAnnouncements.remove(serviceIdentifier)
            }
        }
    }

    /**
     * Removes a cached service announcement by service identifier.
     */
    fun removeCachedServiceAnnouncement(serviceIdentifier: String) {
        // Removes the entry regardless of provider and records no withdrawal, so a later
        // announcement is cached again.
        cachedServiceAnnouncements.remove(serviceIdentifier)
    }

    /**
     * Returns the cached service announcements.
     */
    fun getCachedServiceAnnouncements(): Map<String, JSONObject> {
        // Returns a copy, so callers can iterate while the cache changes.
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
        // Read once, so the check and the send use the same connection even if another thread
        // replaces the field.
        var conn = relayConnection
        if (conn == null) {
            // Without reconnect permission, a missing connection is just a failure.
            if (!allowReconnect) {
                if (urlProtocolDebugLogging) {
                    println("[RELAY-CLIENT] Cannot send gossip: relay connection lost and allowReconnect=false")
                }
                return false
            }
            // Connection is null - try to reconnect immediately
            val relayPeerId = registeredRelayPeerId
            // The services last passed to registerWithRelay.
            val services = registeredServices
            // Null when never registered or after unregistering, so there is nothing to reconnect
            // to.
            if (relayPeerId != null) {
                if (urlProtocolDebugLogging) {
                    println("[RELAY-CLIENT] Relay connection lost, attempting immediate reconnection before sending gossip")
                }
                try {
                    // A full registration with ACK wait. It can throw, for example when the relay
                    // is unknown, and the exception only turns into a false return;
                    // connectedRelayPeerId is not set here.
                    val reconnected = doRegisterWithRelay(relayPeerId, services)
                    if (reconnected) {
                        // Re-read because doRegisterWithRelay stores the new connection in the
                        // field.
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
            // Still null after a failed or rejected reconnect.
            if (conn == null) {
                if (urlProtocolDebugLogging) {
                    println("[RELAY-CLIENT] Cannot send gossip: not registered with relay")
                }
                return false
            }
        }
        return try {
            // A send on a broken stream throws and is handled below.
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
        // Only peers registered with this relay are reachable here; any other id gives false
        // without a send.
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
        // No registration after close.
        if (closed.get()) return false

        // Saved first, so the reconnection task can retry even if this attempt fails or throws.
        registeredRelayPeerId = relayPeerId
        registeredServices = services
        // Replaces any handler set with setRequestHandler.
        requestHandler = wrapWithChunking(handler)

        // Reset reconnection state
        reconnectAttempts = 0
        // A new registration starts backoff again from 1,000 ms.
        currentReconnectDelayMs = baseReconnectDelayMs

        // Exceptions from the attempt, such as an unknown relay or a missing ACK, reach the
        // caller, and no reconnection task is started.
        val success = doRegisterWithRelay(relayPeerId, services)
        
        // Start reconnection task after successful registration
        if (success) {
            // Recorded only after the ACK confirmed success.
            connectedRelayPeerId = relayPeerId
            // taskLock serializes this check with the reconnection task, which reschedules itself
            // under the same lock.
            taskLock.withLock {
                // Only start if not already running or if it's done
                if (reconnectionTask == null || reconnectionTask?.isDone == true) {
                    // One chain per service: a running chain keeps rescheduling itself, so a
                    // second call finds its task not done and skips.
                    startReconnectionTask()
                }
            }
        }
        
        // True only when the relay acknowledged with success.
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
        // A relay missing from the registry is replaced through alternativeRelaySelector when one
        // is set.
        if (relayPeer == null) {
            // Try to re-discover the relay using alternativeRelaySelector
            val alternativePeer = alternativeRelaySelector?.invoke()
            if (alternativePeer != null) {
                // alternativeRelaySelector found a new relay - use it
                if (urlProtocolDebugLogging) {
                    println("[RELAY-DEBUG] Relay peer $relayPeerId not in registry, using alternativeRelaySelector to re-discover")
                }
                // The alternative is added to the registry, so later lookups, including the
                // reconnection task's, find it.
                val recoveredPeer = Libp2pPeer.remote(
                    alternativePeer.peerId,
                    alternativePeer.multiaddresses,
                    alternativePeer.advertisedServices
                )
                peerRegistry.addPeer(recoveredPeer)
                // The connection goes to the alternative, even when its id differs from the
                // requested one.
                relayPeer = recoveredPeer
                
                // Update registeredRelayPeerId if we found a different relay
                if (alternativePeer.peerId != relayPeerId) {
                    if (urlProtocolDebugLogging) {
                        println("[RELAY-DEBUG] alternativeRelaySelector provided different relay: ${alternativePeer.peerId}")
                    }
                    // Later reconnections target the alternative.
                    registeredRelayPeerId = alternativePeer.peerId
                }
            }
            
            // If still not found after trying alternativeRelaySelector, fail
            if (relayPeer == null) {
                // Thrown to the caller; registerWithRelay and the reconnection task handle it
                // differently.
                throw IllegalArgumentException("Relay peer $relayPeerId not found in registry")
            }
        }

        // Clean up any existing connection before creating a new one
        cleanupListenerAndKeepalive()

        // Any failure below clears relayConnection and rethrows.
        try {
            // Create new connection - store it before starting the listener
            val conn = connectToRelay(relayPeer)
            // Stored before the listener starts, because the listener loop runs only while
            // relayConnection is this exact object.
            relayConnection = conn

            // Send registration after connection is established
            val ownAddrs = ownRegistrationMultiaddresses(host, peerId)
            // Carries this node's own addresses so the relay can pass them on to other peers.
            val registerMsg = RelayProtocol.RelayRegister(
                requestId = RelayProtocol.nextMessageId(),
                peerId = peerId,
                advertisedServices = services,
                multiaddresses = ownAddrs
            )
            // Sent on the same stream that will later carry requests, pings and gossip.
            conn.sendMessage(registerMsg.toJson())

            // Wait for ACK on the same connection
            var ack: RelayProtocol.RelayRegisterAck? = null
            // 10,000 ms of wall-clock time for the ACK, shared across all reads.
            val ackDeadline = System.currentTimeMillis() + 10_000
            // Loops until an ACK arrives, discarding other message types that come first; they are
            // not handled later.
            while (ack == null) {
                val remainingMs = ackDeadline - System.currentTimeMillis()
                if (remainingMs <= 0) {
                    throw IllegalStateException("Timed out waiting for relay registration ACK")
                }
                // Null means timeout, close or interruption; each read gets only the time left
                // before the deadline.
                val response = conn.readMessage(remainingMs, TimeUnit.MILLISECONDS)
                    ?: throw IllegalStateException("No response from relay")
                val type = response.optString("type", "")
                if (type == RelayProtocol.TYPE_RELAY_REGISTER_ACK) {
                    ack = RelayProtocol.RelayRegisterAck.fromJson(response)
                } else {
                    if (urlProtocolDebugLogging) {
                        println("[RELAY-CLIENT] Skipping non-ACK message (type=$type) while waiting for registration ACK")
                    }
                }
            }

            // The keepalive and the listener start only now, so they do not consume frames while
            // the ACK is awaited.
            if (ack.success) {
                // Start background threads AFTER ACK is received
                startKeepalive(conn)
                // startKeepalive and startRequestListener both key off this exact connection, and
                // the pongs the keepalive waits for are completed by this listener.
                startRequestListener(conn)
                
                // Register the relay's controller as a routing neighbor
                routingTable.addNeighbor(relayPeerId, conn.controller)
                // Update link advertisement with new neighbor
                updateLocalLinkStateAdvertisement()
                // A successful registration clears backoff state, so the next failure starts again
                // at 1,000 ms.
                reconnectAttempts = 0
                currentReconnectDelayMs = baseReconnectDelayMs
                return true
            } else {
                // A refused registration leaves no current connection, and the caller sees false.
                relayConnection = null
                return false
            }
        } catch (e: Exception) {
            // Rethrown so callers decide whether to retry.
            relayConnection = null
            throw e
        }
    }

    /**
     * Cleans up the keepalive and listener threads (keeps the socket alive for immediate reuse).
     */
    private fun cleanupListenerAndKeepalive() {
        // Cancels without interrupting, so a ping already running can finish, then stops and waits
        // for the listener. The stream itself is not closed.
        taskLock.withLock {
            keepaliveTask?.cancel(false)
            keepaliveTask = null
            
            // Setting the flag stops the loop at its next check; the interrupt wakes a read that
            // could block for up to 60 s.
            listenerStopSignal?.set(true)
            listenerStopSignal = null
            listenerThread?.let { thread ->
                thread.interrupt()
                // Wait for thread to finish, but not too long to avoid blocking
                try {
                    // Waits at most 500 ms; a listener still running after that exits at its next
                    // loop check.
                    thread.join(500)
                } catch (e: InterruptedException) {
                    // Restores the interrupt flag of the calling thread.
                    Thread.currentThread().interrupt()
                }
            }
            // Forgotten even if it has not finished yet.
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
            // Cancelled first, so the reconnection task does not register again while the
            // connection is being torn down.
            reconnectionTask?.cancel(false)
            reconnectionTask = null
        }
        
        // With these cleared, a reconnection run that escaped cancellation stops at its own checks
        // without rescheduling.
        registeredRelayPeerId = null
        requestHandler = null
        connectedRelayPeerId = null

        // Signal listener and keepalive to stop (but keep the socket alive for immediate reuse)
        cleanupListenerAndKeepalive()

        // Close and remove connection only when unregistering (after listener is stopped)
        relayConnection?.let { conn ->
            try {
                // Best effort: a send failure is ignored and the connection is closed anyway.
                val unregisterMsg = RelayProtocol.RelayUnregister(
                    requestId = RelayProtocol.nextMessageId(),
                    peerId = peerId
                )
                conn.sendMessage(unregisterMsg.toJson())
            } catch (e: Exception) {
                // Ignore errors during unregistration
            } finally {
                // Waits at most flushTimeoutMs for the unregister message to flush before the
                // stream is released.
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
        // Small payloads go in one request; larger ones go in chunks, each acknowledged before the
        // next is sent.
        if (payload.size <= relayRequestChunkBytes) {
            val request = RelayProtocol.RelayRequest(
                requestId = RelayProtocol.nextMessageId(),
                sourcePeerId = peerId,
                targetPeerId = targetPeerId,
                payload = Base64.getEncoder().encodeToString(payload),
                path = path,
                headers = requestHeaders
            )
            // exchange blocks until its response, so the caller's timeout applies per request.
            response = exchange(request)
        } else {
            // One transfer id shared by all chunks lets the receiver group them.
            val transferId = RelayProtocol.nextMessageId()
            // Example: 300,000 bytes gives total 3, with chunks covering bytes 0 to 131,072,
            // 131,072 to 262,144 and 262,144 to 300,000.
            val total = (payload.size + relayRequestChunkBytes - 1) / relayRequestChunkBytes
            var finalResponse: RelayProtocol.RelayResponse? = null
            for (seq in 0 until total) {
                val from = seq * relayRequestChunkBytes
                val to = minOf(from + relayRequestChunkBytes, payload.size)
                val chunkRequest = RelayProtocol.RelayRequest(
                    requestId = RelayProtocol.nextMessageId(),
                    sourcePeerId = peerId,
                    targetPeerId = targetPeerId,
                    payload = Base64.getEncoder().encodeToString(payload.copyOfRange(from, to)),
                    path = path,
                    headers = requestHeaders,
                    transferId = transferId,
                    chunkSeq = seq,
                    totalChunks = total
                )
                // Non-final chunks are answered with empty acknowledgements; only the last chunk's
                // reply carries the handler's response.
                val response = exchange(chunkRequest)
                // Any refused chunk aborts the whole transfer.
                if (!response.success) {
                    throw RelayException("Relay request failed at chunk $seq/$total: ${response.errorMessage}")
                }
                if (seq == total - 1) {
                    finalResponse = response
                }
            }
            // The loop ran at least twice, so this is set; the fallback throw only satisfies the
            // type.
            response = finalResponse
                ?: throw RelayException("Relay chunked transfer produced no final response")
        }

        // Covers the single-request path; a failed chunk has already thrown above.
        if (!response.success) {
            throw RelayException("Relay request failed: ${response.errorMessage}")
        }
        // Decode the (possibly chunk-envelope) payload. A chunked response is fetched by
        // issuing one follow-up RelayRequest per chunk over the same [exchange];
        // plain responses are returned as-is.
        val firstRaw = Base64.getDecoder().decode(response.payload)
        // A payload without the chunk envelope is the complete response.
        val first = parseResponseChunk(firstRaw) ?: return firstRaw

        // A total below 1 cannot describe any chunks; a total of 1 means chunk 0 was the whole
        // response.
        if (first.total < 1) {
            throw RelayException("Relay response chunk total ${first.total} out of range")
        }
        // Chunks are stored as they arrive, so memory grows only with data actually received.
        val chunks = HashMap<Int, ByteArray>()
        // Chunk 0 arrived inline with the first reply.
        chunks[0] = first.data

        // Sliding-window fetch: keep up to [relayResponseChunkFetchWindow] chunk requests in
        // flight at once; outstanding responses are consumed in the order they were requested.
        val initialWindow = minOf(first.total - 1, relayResponseChunkFetchWindow)
        // Index 0 is already held, so fetching starts at 1.
        var nextToRequest = 1
        // exchange returns only after its reply, so these requests run one after another and the
        // deque holds replies already received, consumed in request order.
        val pendingChunkResponses = ArrayDeque<RelayProtocol.RelayResponse>()
        // Example: total 25 gives an initial burst for indexes 1 to 10; each newly stored chunk
        // then fetches the next index until 24.
        while (nextToRequest <= initialWindow) {
            pendingChunkResponses.add(exchange(buildChunkFetch(targetPeerId, path, headers, first, nextToRequest)))
            nextToRequest++
        }
        // Counts distinct chunks stored, starting with chunk 0.
        var received = 1
        while (received < first.total) {
            // An empty deque with chunks still missing means the fetches produced fewer new chunks
            // than needed, for example because of duplicates.
            val chunkResponse = pendingChunkResponses.removeFirstOrNull()
                ?: throw RelayException("Timeout or invalid response fetching response chunks (got $received/${first.total})")
            if (!chunkResponse.success) {
                throw RelayException("Relay response chunk fetch failed: ${chunkResponse.errorMessage}")
            }
            val chunkRaw = Base64.getDecoder().decode(chunkResponse.payload)
            val chunk = parseResponseChunk(chunkRaw)
                ?: throw RelayException("Relay response chunk missing chunk envelope (got $received/${first.total})")
            // Index 0 came inline, so only 1 to total - 1 are valid here.
            if (chunk.seq <= 0 || chunk.seq >= first.total) {
                throw RelayException("Relay response chunk seq ${chunk.seq} out of range [1, ${first.total})")
            }
            // A duplicate index is ignored: it is neither counted nor used to request more.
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
            // received reaches total only after every index 0 to total - 1 was stored once, so
            // each lookup finds data.
            assembled.write(chunks[seq]!!)
        }
        return assembled.toByteArray()
    }

    /**
     * Returns null, letting sendViaRelay try the next route, when the target is not registered
     * here or its registered stream can no longer be written; other failures throw.
     */
    private fun sendDirectlyToRegisteredPeer(
        targetPeerId: String,
        payload: ByteArray,
        path: String,
        headers: Map<String, String>,
        timeout: Long,
        timeoutUnit: TimeUnit
    ): ByteArray? {
        val registered = registeredPeers[targetPeerId] ?: return null

        // A closed stream is a dead registration: it is dropped and the link-state advertisement
        // updated.
        if (registered.controller.isClosed) {
            // Removes only this exact registration, so one installed in the meantime by a
            // re-registration survives.
            registeredPeers.remove(targetPeerId, registered)
            updateLocalLinkStateAdvertisement()
            return null
        }

        return try {
            // Reuses the chunking logic with an exchange that writes to the registered stream and
            // waits on pendingRequests.
            sendRelayPayload(targetPeerId, payload, path, headers) { request ->
                sendRegisteredRequestAndAwait(registered, request, timeout, timeoutUnit)
            }
        } catch (_: DirectRegisteredPeerUnavailableException) {
            // Only a failed write counts as unavailability; timeouts and error replies throw
            // RelayException to the caller instead of falling back.
            registeredPeers.remove(targetPeerId, registered)
            updateLocalLinkStateAdvertisement()
            null
        }
    }

    /**
     * Returns null, so sendViaRelay falls back to the relay, when the target is unknown, has no
     * public direct address, or cannot be dialed; once connected, failures throw.
     */
    private fun sendDirectlyToRoutableTarget(
        targetPeerId: String,
        payload: ByteArray,
        path: String,
        headers: Map<String, String>,
        timeout: Long,
        timeoutUnit: TimeUnit
    ): ByteArray? {
        val targetPeer = peerRegistry.getPeer(targetPeerId) ?: return null
        // Only non-blank addresses accepted by isPublicDirectMultiaddress are dialed.
        val directPublicAddresses = targetPeer.multiaddresses
            .filter { it.isNotBlank() }
            .filter(::isPublicDirectMultiaddress)
        if (directPublicAddresses.isEmpty()) return null

        // A copy of the registry entry limited to those addresses, so connectToRelay dials nothing
        // else.
        val directTargetPeer = Libp2pPeer.remote(
            peerId = targetPeerId,
            multiaddresses = directPublicAddresses,
            advertisedServices = targetPeer.advertisedServices,
            lastSeenTimestamp = targetPeer.lastSeenTimestamp
        )

        // Dial errors, including timeouts and a peer with no usable address, all mean fallback.
        val connection = try {
            connectToRelay(directTargetPeer)
        } catch (e: Exception) {
            if (urlProtocolDebugLogging) {
                println("[RELAY-TIMING] direct target dial failed target=$targetPeerId addresses=$directPublicAddresses error=${e.message}")
            }
            return null
        }

        // Each exchange writes one request and reads the next frame on this stream as its reply.
        return try {
            sendRelayPayload(targetPeerId, payload, path, headers) { request ->
                connection.sendMessage(request.toJson())
                val responseJson = connection.readMessage(timeout, timeoutUnit)
                    ?: throw RelayException("Timeout waiting for response from direct target $targetPeerId")
                RelayProtocol.parseMessage(responseJson) as? RelayProtocol.RelayResponse
                    ?: throw RelayException("Invalid response from direct target $targetPeerId")
            }
        } finally {
            // The stream is opened per call and closed whether the exchange succeeded or threw.
            connection.close()
        }
    }

    /**
     * Sends one request over a registered peer's stream and blocks for the matching reply. The
     * reply reaches handleRelayResponse when the server-side handler reads it from that peer's
     * stream.
     */
    private fun sendRegisteredRequestAndAwait(
        registered: RegisteredPeer,
        request: RelayProtocol.RelayRequest,
        timeout: Long,
        timeoutUnit: TimeUnit
    ): RelayProtocol.RelayResponse {
        val future = CompletableFuture<RelayProtocol.RelayResponse>()
        // Registered before sending, so a reply that comes back quickly still finds its future.
        pendingRequests[request.requestId] = future
        try {
            // Waits for delivery when the sender is stream-backed.
            sendMessageAwaited(registered.controller, request.toJson())
        } catch (e: Exception) {
            // A write failure becomes DirectRegisteredPeerUnavailableException, which
            // sendDirectlyToRegisteredPeer treats as a dead registration.
            pendingRequests.remove(request.requestId)
            throw DirectRegisteredPeerUnavailableException(
                "Direct stream to registered peer ${registered.peerId} is unavailable: ${e.message}",
                e
            )
        }

        try {
            // Completed by handleRelayResponse, or exceptionally by close with RelayException,
            // which arrives here as ExecutionException.
            return future.get(timeout, timeoutUnit)
        } catch (e: TimeoutException) {
            // Every failure path removes the entry, so a late reply finds no future and is
            // ignored.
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
            // The interrupt status is restored before the exception is thrown.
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
        // Used for debug timing only.
        val totalStart = System.currentTimeMillis()

        // First route: a target registered with this relay, reached over its existing stream.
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

        // Second route: a direct dial to the target's public addresses.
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

        // Third route: through the relay. An unknown relay throws IllegalArgumentException.
        val relayPeer = peerRegistry.getPeer(relayPeerId)
            ?: throw IllegalArgumentException("Relay peer $relayPeerId not found in registry")

        // A fresh stream for this call, closed in the finally block.
        val connection = connectToRelay(relayPeer)

        try {
            // Advertises that the reply may be chunked; the chunk fetches below reuse the original
            // headers plus the fetch headers.
            val outHeaders = headers + (responseChunkSupportHeader to "true")
            val response: RelayProtocol.RelayResponse =
                if (payload.size <= relayRequestChunkBytes) {
                    // Single request: the next frame read on this stream is taken as the reply.
                    val relayRequest = RelayProtocol.RelayRequest(
                        requestId = RelayProtocol.nextMessageId(),
                        sourcePeerId = peerId,
                        targetPeerId = targetPeerId,
                        payload = Base64.getEncoder().encodeToString(payload),
                        path = path,
                        headers = outHeaders
                    )
                    connection.sendMessage(relayRequest.toJson())
                    // Null means timeout, close or interruption; isClosed tells a torn-down stream
                    // apart from a slow reply.
                    val responseJson = connection.readMessage(timeout, timeoutUnit)
                        ?: throw RelayException(
                            if (connection.isClosed()) "Stream closed while awaiting relay response (relay tore down the source stream — typically a reply dropped on an unwritable connection back to this client)" else "Timeout or invalid response waiting for relay response"
                        )
                    // Any other message type arriving first is treated as a failure, not skipped.
                    RelayProtocol.parseMessage(responseJson) as? RelayProtocol.RelayResponse
                        ?: throw RelayException(
                            if (connection.isClosed()) "Stream closed while awaiting relay response (relay tore down the source stream — typically a reply dropped on an unwritable connection back to this client)" else "Timeout or invalid response waiting for relay response"
                        )
                } else {
                    // Same chunk layout as sendRelayPayload, written directly to the stream.
                    val transferId = RelayProtocol.nextMessageId()
                    val totalChunks = (payload.size + relayRequestChunkBytes - 1) / relayRequestChunkBytes
                    var lastResponse: RelayProtocol.RelayResponse? = null
                    for (chunkSeq in 0 until totalChunks) {
                        val offset = chunkSeq * relayRequestChunkBytes
                        val chunkEnd = minOf(offset + relayRequestChunkBytes, payload.size)
                        val chunkData = payload.copyOfRange(offset, chunkEnd)
                        val chunkRequest = RelayProtocol.RelayRequest(
                            requestId = RelayProtocol.nextMessageId(),
                            sourcePeerId = peerId,
                            targetPeerId = targetPeerId,
                            payload = Base64.getEncoder().encodeToString(chunkData),
                            path = path,
                            headers = outHeaders,
                            transferId = transferId,
                            chunkSeq = chunkSeq,
                            totalChunks = totalChunks
                        )
                        // Each chunk waits for its acknowledgement before the next is sent.
                        connection.sendMessage(chunkRequest.toJson())
                        val chunkResponseJson = connection.readMessage(timeout, timeoutUnit)
                            ?: throw RelayException("Timeout or invalid response for relay chunk $chunkSeq/$totalChunks")
                        val resp = RelayProtocol.parseMessage(chunkResponseJson) as? RelayProtocol.RelayResponse
                            ?: throw RelayException("Timeout or invalid response for relay chunk $chunkSeq/$totalChunks")
                        if (!resp.success) {
                            throw RelayException("Relay request failed at chunk $chunkSeq/$totalChunks: ${resp.errorMessage}")
                        }
                        // Only the final chunk's reply carries the target handler's response.
                        if (chunkSeq == totalChunks - 1) lastResponse = resp
                    }
                    lastResponse ?: throw RelayException("Relay chunked transfer produced no final response")
                }

            // A failure from the target, the relay or the route comes back as an unsuccessful
            // response and is thrown.
            if (!response.success) {
                throw RelayException("Relay request failed: ${response.errorMessage}")
            }

            val totalMs = System.currentTimeMillis() - totalStart
            if (urlProtocolDebugLogging) println("[RELAY-TIMING] sendViaRelay: bytes=${payload.size}, total=${totalMs}ms")

            val firstRaw = Base64.getDecoder().decode(response.payload)
            // No envelope: the payload is the whole response.
            val firstChunk = parseResponseChunk(firstRaw) ?: return firstRaw

            if (firstChunk.total < 1) {
                throw RelayException("Relay response chunk total ${firstChunk.total} is invalid")
            }
            // Chunk 0 came inline with the reply.
            val assembled = HashMap<Int, ByteArray>()
            assembled[0] = firstChunk.data
            var nextToRequest = 1
            var fetched = 1
            // Example: total 25 sends fetches for indexes 1 to 10 at once without waiting; replies
            // are then read in arrival order.
            val initialBurst = minOf(firstChunk.total - 1, relayResponseChunkFetchWindow)
            // Fetches are written back to back here, unlike in sendRelayPayload, so up to ten can
            // be outstanding on the stream.
            while (nextToRequest <= initialBurst) {
                sendChunkFetch(connection, targetPeerId, path, headers, firstChunk, nextToRequest)
                nextToRequest++
            }

            // Each read uses the full timeout; a single missing reply ends the transfer with
            // RelayException.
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
                // Only indexes 1 to total - 1 are valid, since index 0 came inline.
                if (parsedChunk.seq <= 0 || parsedChunk.seq >= firstChunk.total) {
                    throw RelayException("Relay response chunk seq ${parsedChunk.seq} out of range [1, ${firstChunk.total})")
                }
                // Duplicates are ignored and do not request another index.
                if (assembled[parsedChunk.seq] == null) {
                    assembled[parsedChunk.seq] = parsedChunk.data
                    fetched++
                    if (nextToRequest < firstChunk.total && !connection.isClosed()) {
                        // A write failure here is swallowed and the index is not advanced; the
                        // loop keeps reading, and a closed stream then ends it with
                        // RelayException.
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
            for (seq in 0 until firstChunk.total) {
                // Every index is present once fetched reaches total, so getValue cannot miss.
                out.write(assembled.getValue(seq))
            }
            return out.toByteArray()
        } finally {
            // Also runs when any throw above ends the transfer.
            connection.close()
        }
    }

    /**
     * Get info about a registered peer.
     */
    fun getRegisteredPeerInfo(targetPeerId: String): RegisteredPeerInfo? {
        // Null for peers not registered here.
        val registration = registeredPeers[targetPeerId] ?: return null
        // Snapshot of the registration's id, services and lifetime, without its stream or sender.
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
        // Only unknown relays are added; an existing registry entry keeps its addresses and
        // relayAddress is ignored.
        if (existing == null) {
            // The new entry has only the given address and no services.
            val libp2pPeer = Libp2pPeer.remote(
                peerId = relayPeerId,
                multiaddresses = listOf(relayAddress),
                advertisedServices = emptyList()
            )
            peerRegistry.addPeer(libp2pPeer)
        }

        // Use standard relay registration
        registerWithRelay(relayPeerId, handler = RelayRequestResponder)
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
        // An unknown relay throws before any dialing.
        val relayPeer = peerRegistry.getPeer(relayPeerId)
            ?: throw IllegalArgumentException("Relay peer $relayPeerId not found in registry")

        // A stream separate from any registration, closed in finally.
        val connection = connectToRelay(relayPeer)

        try {
            val ping = RelayProtocol.RelayPing(id = RelayProtocol.nextMessageId())
            connection.sendMessage(ping.toJson())

            // Waits up to 5 s; the first frame read is taken as the pong.
            val pongJson = connection.readMessage(5, TimeUnit.SECONDS)
                ?: error("No pong response from relay")

            // Parsed as a pong without a type check.
            val pong = RelayProtocol.RelayPong.fromJson(pongJson)
            // Floored at 1 ms so the recorded cost stays positive, as link costs must be.
            val rttMs = pong.calculateLatencyMs().coerceAtLeast(1L)
            // Measured latency to this relay is its directed link cost on the mesh.
            linkStateLinkCosts[relayPeerId] = rttMs
            // Forced so the new cost floods even if the other links are unchanged.
            updateLocalLinkStateAdvertisement(force = true)
            return rttMs
        } finally {
            connection.close()
        }
    }

    /** Sum of every live server-side handler's in-flight (frame-decoded + not-yet-processed) count. */
    fun currentTotalPendingProcessing(): Int = activeServerHandlers.sumOf { it.pendingProcessingCount() }

    /** Max per-stream in-flight count across all live handlers, or 0 if there are none. */
    fun maxPerStreamPendingProcessing(): Int = activeServerHandlers.maxOfOrNull { it.pendingProcessingCount() } ?: 0

    /** Registers an inbound stream and returns a RelayMessageSender for outbound writes. */
    fun handleIncomingStream(stream: Stream): RelayMessageSender {
        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] RelayService.handleIncomingStream called, remotePeer=${stream.remotePeerId()}")

        // Outbound writes for this stream go through this sender, which is also handed to the
        // registration if the peer registers.
        val sender = StreamRelayMessageSender(stream)
        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] StreamRelayMessageSender created for peer=${stream.remotePeerId()}")

        // Netty's ReadTimeoutHandler raises ReadTimeoutException and closes the channel when
        // nothing is read for 60 s, so a peer must send something at least that often to keep the
        // stream.
        stream.pushHandler(ReadTimeoutHandler(60, TimeUnit.SECONDS))

        // Frame inbound traffic BEFORE it reaches RelayServerMessageHandler: libp2p delivers bytes
        // cut at arbitrary offsets, while the handler decodes length-prefixed JSON and needs whole
        // frames. This decoder buffers partial reads and strips the 4-byte length prefix.
        stream.pushHandler(LengthFieldBasedFrameDecoder(10_000_000, 0, 4, 0, 4))

        // Handlers run in push order (timeout, frame decoder, then this handler), so this handler
        // sees whole JSON frames.
        val handler = RelayServerMessageHandler(stream, sender, this)
        // Tracked only for the pending-processing metrics; unregisterServerHandler removes it.
        activeServerHandlers.add(handler)

        stream.pushHandler(handler)

        // Returned so the caller can write on the stream.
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
            // A relay parse failure with IllegalArgumentException falls through to gossip parsing;
            // other exceptions reach the caller.
            RelayProtocol.parseMessage(json)
        } catch (_: IllegalArgumentException) {
            // Not a relay message, try gossip
            try {
                // A message that neither parser accepts is ignored and changes nothing.
                GossipProtocol.parseMessage(json)
            } catch (_: Exception) {
                val type = json.optString("type", "unknown")
                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Ignoring unknown message type: $type")
                return registeredPeerId
            }
        }

        // Tracks which peer this stream is registered for; returned to the caller for use with the
        // next message.
        var newPeerId = registeredPeerId

        // Types with no branch below, such as register ACKs or peer lists, are ignored.
        when (relayMsg) {
            is RelayProtocol.RelayRegister -> {
                handleRegister(relayMsg, sender, stream)
                // The stream is bound to the peer id named in the request.
                newPeerId = relayMsg.peerId
            }
            is RelayProtocol.RelayUnregister -> {
                handleUnregister(relayMsg, sender)
                // Only an unregister for this stream's own peer clears the binding; others still
                // take effect in handleUnregister.
                if (relayMsg.peerId == newPeerId) newPeerId = null
            }
            is RelayProtocol.RelayRequest -> {
                // Thread the per-stream in-flight forward sink through to request handling.
                handleRelayRequest(relayMsg, sender, inflightSink)
            }
            is RelayProtocol.RelayResponse -> {
                // Completes the waiting request, if any; unknown ids are ignored.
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
                // Cached before forwarding, subject to the withdrawal check in
                // cacheServiceAnnouncement.
                cacheServiceAnnouncement(relayMsg.serviceIdentifier, relayMsg.toJson())
                gossipHandler?.onServiceAnnouncement(relayMsg)
                // Falls back to the libp2p remote peer id when the stream never registered, so the
                // sender is still excluded.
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
                // The gossip handler decides acceptance; this code then checks its resolver list
                // for the same TLD and signature.
                gossipHandler?.onTldResolverAnnouncement(relayMsg)
                // Only forward if the handler accepted it
                // Check by seeing if the resolver is now in the local list
                val accepted = gossipHandler?.onTldResolverQuery()?.any {
                    it.descriptor.tld == relayMsg.descriptor.tld &&
                        it.descriptor.signatureBase64 == relayMsg.descriptor.signatureBase64
                } ?: false
                // Rejected or unknown resolvers are not forwarded.
                if (accepted) {
                    val senderPeerId = newPeerId ?: stream.remotePeerId().toString()
                    forwardGossipToRegisteredPeers(relayMsg.toJson(), senderPeerId)
                }
            }
            is GossipProtocol.ServiceWithdrawal -> {
                if (urlProtocolDebugLogging) println("[RELAY] Received service withdrawal from registered peer: ${relayMsg.serviceIdentifier}")
                // Recorded first, so a stale announcement arriving later is refused by the cache.
                recordServiceWithdrawal(relayMsg.serviceIdentifier, relayMsg.providerPeerId, relayMsg.timestamp)
                gossipHandler?.onServiceWithdrawal(relayMsg)
                val senderPeerId = newPeerId ?: stream.remotePeerId().toString()
                forwardGossipToRegisteredPeers(relayMsg.toJson(), senderPeerId)
            }
            is RelayProtocol.DistanceVector -> {
                if (urlProtocolDebugLogging) println("[RELAY] Received distance_vector from ${relayMsg.sourcePeerId} with ${relayMsg.entries.size} entries")
                // Distance vectors are only applied here, not forwarded.
                routingTable.processDistanceVector(relayMsg)
            }
            is LinkStateAdvertisement -> {
                val senderPeerId = newPeerId ?: stream.remotePeerId().toString()
                if (urlProtocolDebugLogging) println("[LINK-STATE] Received LSA from ${relayMsg.originPeerId} via $senderPeerId with ${relayMsg.links.size} links")
                // Refloods to all neighbors except the stream it arrived on.
                processLinkStateAdvertisement(relayMsg, senderPeerId)
            }
        }

        return newPeerId
    }

    /**
     * Called when an inbound stream closes. The registration is removed only if it is still bound
     * to this stream's sender, directly or through its ACK-gate wrapper, so a peer that
     * re-registered on a new stream keeps that registration.
     */
    internal fun cleanupStreamRegistration(registeredPeerId: String, sender: RelayMessageSender) {
        val currentReg = registeredPeers[registeredPeerId]
        if (currentReg != null && currentReg.controller.matchesStreamSender(sender)) {
            // The routing neighbor and the advertised links follow the registration out.
            registeredPeers.remove(registeredPeerId)
            routingTable.removeNeighbor(registeredPeerId)
            updateLocalLinkStateAdvertisement()
            // A stream close is not an authoritative withdrawal: clear this peer's cached
            // service announcements locally, but do NOT broadcast a ServiceWithdrawal.
            cachedServiceAnnouncements.entries.removeIf { it.value.optString("providerPeerId", "") == registeredPeerId }
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Removed registration for peer $registeredPeerId (stream closed; cleared local cachedServiceAnnouncements for this peer; NOT broadcasting withdrawals — a transient stream close is not an authoritative withdrawal)")
        } else if (currentReg != null) {
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Stream closed for peer $registeredPeerId but registration belongs to a different stream - keeping registration")
        }
    }


    /*
     * Relay service for peers that accept registrations from other peers.
     *
     * Tracks registered peers and their capabilities for routing decisions.
     */
    internal fun handleRegister(
        request: RelayProtocol.RelayRegister,
        controller: RelayMessageSender,
        stream: Stream,
    ) {
        // Check if we can accept the registration
        val response = when {
            // Order matters: relaying being disabled is reported before capacity.
            !config.enableRelay -> {
                RelayProtocol.RelayRegisterAck(
                    requestId = request.requestId,
                    success = false,
                    relayPeerId = peerId,
                    errorMessage = "This peer does not accept relay registrations"
                )
            }
            // Capacity is checked against the registrations held right now, counted before this
            // one is added.
            registeredPeers.size >= config.maxClients -> {
                RelayProtocol.RelayRegisterAck(
                    requestId = request.requestId,
                    success = false,
                    relayPeerId = peerId,
                    errorMessage = "Relay at capacity"
                )
            }
            else -> {
                // The same lifetime is set on the registration below; pings and keepalives extend
                // it.
                RelayProtocol.RelayRegisterAck(
                    requestId = request.requestId,
                    success = true,
                    relayPeerId = peerId,
                    expiresAt = clock.currentTimeMillis() + config.registrationTimeoutMs
                )
            }
        }

        // Success path only: the gate wrapper is installed before anything else can reach the
        // peer.
        if (response.success) {
            // Install the new controller and add the neighbor BEFORE writing the ACK.
            // `sendAckAndRelease` buffers every routed/forwarded send targeted at this peer
            // until the ACK flushes, preserving strict `RELAY_REGISTER_ACK → downstream`
            // wire ordering.
            val ackGatedController = AckGatedRelayMessageSender(controller)
            // Holds the gate wrapper until the ACK is written, then is swapped for a copy holding
            // the raw sender.
            val registration =
                RegisteredPeer(
                    peerId = request.peerId,
                    advertisedServices = request.advertisedServices,
                    multiaddresses = request.multiaddresses,
                    controller = ackGatedController,
                    stream = stream,
                    lastKeepalive = clock.currentTimeMillis(),
                    registeredAt = clock.currentTimeMillis(),
                    expiresAt = clock.currentTimeMillis() + config.registrationTimeoutMs,
                )
            // The previous registration, if any, is kept for rollback in case the ACK write fails.
            val previousRegistration = registeredPeers.put(request.peerId, registration)

            // Peer addresses for the registry, including the circuit relay address through this relay.
            val registeredPeerAddresses = (request.multiaddresses +
                circuitRelayAddress(host, peerId, request.peerId)).distinct()

            // Add peer as routing neighbor and update Link State Advertisement.
            // The controller allows sending messages through the relay connection.
            // It is already ack-gated, so sends issued after this point are buffered until the
            // ACK below is written.
            routingTable.addNeighbor(request.peerId, ackGatedController)
            // Update our LSA to advertise the new neighbor
            updateLocalLinkStateAdvertisement()

            if (urlProtocolDebugLogging) println("[RELAY] Added ${request.peerId} as routing neighbor")

            // Broadcast routing table to all peers so they know about the new neighbor.
            // These sends also go through `ackGatedController.sendMessage(...)` and are
            // buffered behind the ACK gate.
            broadcastDistanceVector()

            // Write the ACK as the first post-registration frame on the new stream, then
            // release the buffer in arrival order.
            try {
                // Writes the ACK and returns the messages queued behind the gate, in arrival
                // order.
                val buffered = ackGatedController.sendAckAndRelease(response.toJson())
                // Flushed through the raw sender; a failure drops only that message.
                for (msg in buffered) {
                    try {
                        controller.sendMessage(msg)
                    } catch (e: Exception) {
                        if (urlProtocolDebugLogging) {
                            println("[RELAY] Failed to flush post-ACK buffered registration message to ${request.peerId}: ${e.message}")
                        }
                    }
                }
                // Post-ACK transition: once the buffered messages are flushed, swap the
                // ack-gated wrapper for the raw sender.
                if (registeredPeers.replace(
                        request.peerId,
                        registration,
                        registration.copy(controller = controller),
                    )
                ) {
                    // Only if replace succeeded; a registration that changed in the meantime keeps
                    // its own sender in the routing table.
                    routingTable.addNeighbor(request.peerId, controller)
                }
            } catch (e: Exception) {
                // ACK write failed — roll back the registration state.
                if (registeredPeers.remove(request.peerId, registration)) {
                    // Rollback restores the previous registration and its routing neighbor, or
                    // removes the neighbor when there was none.
                    if (previousRegistration != null) {
                        registeredPeers[request.peerId] = previousRegistration
                        routingTable.addNeighbor(request.peerId, previousRegistration.controller)
                    } else {
                        routingTable.removeNeighbor(request.peerId)
                    }
                }
                // Rethrown after rollback; the peer registry update, the gossip notification and
                // the peer lists below are skipped.
                throw e
            }

            // Now that the ACK has been flushed, register the peer in the PeerRegistry and
            // notify gossip.
            val registeredPeer = Libp2pPeer.remote(
                peerId = request.peerId,
                multiaddresses = registeredPeerAddresses,
                advertisedServices = request.advertisedServices
            )
            // The registry entry has the peer's own addresses plus its circuit address through
            // this relay.
            peerRegistry.addPeer(registeredPeer)

            // Notify gossip handler about the new peer.
            gossipHandler?.onPeerRegisteredWithRelay(
                PeerInfo(
                    peerId = request.peerId,
                    multiaddresses = registeredPeerAddresses,
                    advertisedServices = request.advertisedServices,
                ),
            )

            if (urlProtocolDebugLogging) println("[RELAY] Notified gossip handler of peer registration: ${request.peerId}")
        } else {
            // Rejection path — the peer isn't in the routing table, so the ACK is sent directly.
            controller.sendMessage(response.toJson())
        }

        // If registration was accepted, send peer list to the NEW peer and broadcast to existing peers
        if (response.success) {
            // Get our relay base address for building circuit relay addresses (public or private)
            val effectiveAddrs = PublicAddressDiscovery
                .getEffectiveAddresses(host.listenAddresses(), peerId)
            // Empty when no effective address is known, which selects the id-only circuit form
            // below.
            val relayFullAddr = effectiveAddrs.firstOrNull() ?: ""
            // Strips a trailing /p2p/<id>; for example /ip4/<a>/tcp/<port>/p2p/<relay> becomes
            // /ip4/<a>/tcp/<port>.
            val relayBaseAddr = relayFullAddr.replace(Regex("/p2p/[^/]+$"), "")
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Using relay base address: $relayBaseAddr (from effective: $relayFullAddr)")
            
            // 1. Send existing peers to the NEW peer so they discover who they can talk to
            val existingPeers = registeredPeers.values
                .filter { it.peerId != request.peerId }
                .map { reg ->
                    val circuitAddr = if (relayBaseAddr.isNotEmpty()) {
                        "$relayBaseAddr/p2p/$peerId/p2p-circuit/p2p/${reg.peerId}"
                    } else {
                        "/p2p/$peerId/p2p-circuit/p2p/${reg.peerId}"
                    }
                    // Each existing peer is offered with both its own addresses and a circuit
                    // address through this relay.
                    val combinedAddresses = (reg.multiaddresses + circuitAddr).distinct()
                    RelayProtocol.RelayPeerList.PeerListEntry(
                        peerId = reg.peerId,
                        multiaddresses = combinedAddresses,
                        advertisedServices = reg.advertisedServices
                    )
                }
            // A first registrant receives no peer list.
            if (existingPeers.isNotEmpty()) {
                val peerListForNewPeer = RelayProtocol.RelayPeerList(
                    peers = existingPeers,
                    relayPeerId = peerId
                )
                try {
                    // Written after the ACK, through the raw sender, so it cannot precede the ACK.
                    controller.sendMessage(peerListForNewPeer.toJson())
                    if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Sent ${existingPeers.size} existing peers to new peer ${request.peerId}")
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Failed to send peer list to new peer: ${e.message}")
                }
            }

            // 2. Replay cached service announcements to the NEW peer so it can discover services on this relay.
            //
            // Skip entries that are older than the stale threshold and whose originating provider
            // has no live registration with this relay.
            if (cachedServiceAnnouncements.isNotEmpty()) {
                // Replays are best effort; each failure is logged and the rest continue.
                var replayCount = 0
                val replayNow = clock.currentTimeMillis()
                val staleThresholdMs = CACHED_ANNOUNCEMENT_REPLAY_MAX_AGE_MS
                for ((serviceId, announcement) in cachedServiceAnnouncements) {
                    // Check whether the provider peer still has a live registration.
                    val providerPeerId = announcement.optString("providerPeerId", "")
                    val providerReg = registeredPeers[providerPeerId]
                    // A registration counts as live only if its expiry is not in the past.
                    val providerStillConnected = providerReg != null && providerReg.expiresAt >= replayNow

                    if (!providerStillConnected) {
                        // Provider has no live registration; replay only if the announcement itself is recent.
                        val announcementTimestamp = announcement.optLong("timestamp", 0L)
                        // A missing timestamp reads as 0, so with wall-clock time such an
                        // announcement counts as far older than the limit.
                        val announcementAge = replayNow - announcementTimestamp
                        // Example: with the provider gone, an announcement 6 minutes old is
                        // skipped and one 4 minutes old is replayed.
                        if (announcementAge > staleThresholdMs) {
                            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Skipping replay of stale cached announcement '$serviceId' to ${request.peerId.take(8)}: provider ${providerPeerId.take(12)} has no live registration and announcement ts=${announcementTimestamp} is older than ${staleThresholdMs}ms")
                            continue
                        }
                    }

                    try {
                        if (urlProtocolDebugLogging) {
                            println("[RELAY-DEBUG] Sending cached service announcement '$serviceId' (type=${announcement.optString("type")}) to ${request.peerId.take(8)}")
                        }
                        // Sent as the cached JSON object, unchanged.
                        controller.sendMessage(announcement)
                        replayCount++
                        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Sent cached service announcement '$serviceId' to ${request.peerId.take(8)}")
                    } catch (e: Exception) {
                        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Failed to replay service announcement '$serviceId' to ${request.peerId}: ${e.message}")
                    }
                }
                if (replayCount > 0) {
                    if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Replayed $replayCount cached service announcements to new peer ${request.peerId}")
                }
            }
            
            // 3. Broadcast the new peer to all EXISTING peers (using circuit relay address)
            val newPeerCircuitAddr = circuitRelayAddress(host, peerId, request.peerId)
            // Duplicates are removed in case the peer already listed that circuit address.
            val newPeerAllAddresses = (request.multiaddresses + newPeerCircuitAddr).distinct()
            val newPeerEntry = RelayProtocol.RelayPeerList.PeerListEntry(
                peerId = request.peerId,
                multiaddresses = newPeerAllAddresses,
                advertisedServices = request.advertisedServices
            )
            val newPeerList = RelayProtocol.RelayPeerList(
                peers = listOf(newPeerEntry),
                relayPeerId = peerId
            )
            // Send to all existing peers (except the new one)
            for ((existingPeerId, existingReg) in registeredPeers) {
                // The new peer is skipped, since it got the full list above.
                if (existingPeerId != request.peerId) {
                    try {
                        existingReg.controller.sendMessage(newPeerList.toJson())
                        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Broadcast new peer ${request.peerId} to existing peer $existingPeerId")
                    } catch (e: Exception) {
                        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Failed to broadcast to $existingPeerId: ${e.message}")
                    }
                }
            }
        }
    }

    /**
     * Handles an unregistration request from a peer.
     * Removes the peer from the routing table so it is no longer reachable via the relay.
     */
    internal fun handleUnregister(
        request: RelayProtocol.RelayUnregister,
        controller: RelayMessageSender,
    ) {
        // Remove from registered peers
        val removedReg = registeredPeers.remove(request.peerId)
        // Withdrawals are broadcast only when a registration existed; the routing and link-state
        // cleanup below runs either way.
        if (removedReg != null) {
            // Withdraw all services provided by the unregistering peer
            withdrawServicesForPeer(request.peerId, removedReg)
        }

        // Remove from routing table and update LSA.
        // This prevents other peers from routing to a peer that has explicitly left the relay.
        routingTable.removeNeighbor(request.peerId)
        // Floods a new advertisement only if the set of direct links changed.
        updateLocalLinkStateAdvertisement()

        if (urlProtocolDebugLogging) println("[RELAY] Removed ${request.peerId} from routing neighbors")
    }

    /**
     * Answers locally when the request targets this peer. Otherwise it forwards, preferring a
     * link-state next hop, then a direct registration, then a distance-vector next hop. Every
     * outcome, failures included, ends in one reply attempt on sourceController, made now or when
     * the forwarded reply arrives.
     */
    internal fun handleRelayRequest(
        request: RelayProtocol.RelayRequest, 
        sourceController: RelayMessageSender,
        inflightSink: InflightForwardSink? = null
    ) {
        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] handleRelayRequest called, target=${request.targetPeerId}, source=${request.sourcePeerId}")
        
        // Local requests skip the hop-limit check.
        if (request.targetPeerId == peerId) {
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Target is THIS peer, handling locally")
            // Goes through the chunking wrapper, so a chunk of a larger request is answered with
            // an acknowledgement.
            val response = requestHandler?.let { handler ->
                try {
                    val result = handler(request)
                    if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Local handler returned: success=${result.success}, errorMessage=${result.errorMessage}")
                    result
                } catch (e: Exception) {
                    if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Local handler threw exception: ${e.message}")
                    e.printStackTrace()
                    // Handler exceptions become an error reply instead of escaping to the stream
                    // handler.
                    RelayProtocol.RelayResponse.error(request.requestId, request.sourcePeerId, request.targetPeerId, "Request handler error: ${e.message}")
                }
            } ?: RelayProtocol.RelayResponse.error(request.requestId, request.sourcePeerId, request.targetPeerId, "No request handler registered for this peer")
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Sending local response back to source ${request.sourcePeerId}")
            sendReplyToSourceQuietly(sourceController, response)
        } else {
            // Requests that have used up their hops are dropped here with an error reply.
            if (request.hopLimit <= 0) {
                val warning = RelayRequestHopLimitExceededWarningEffect(
                    requestId = request.requestId,
                    sourcePeerId = request.sourcePeerId,
                    targetPeerId = request.targetPeerId,
                    localPeerId = peerId,
                    message = "Relay request ${request.requestId} from ${request.sourcePeerId} to ${request.targetPeerId} exceeded hop limit at $peerId and was dropped."
                )
                // Kept for relayWarningEffectsSnapshot.
                relayWarningEffects.add(warning)
                sendReplyToSourceQuietly(
                    sourceController,
                    RelayProtocol.RelayResponse.error(request.requestId, request.sourcePeerId, request.targetPeerId, warning.message)
                )
                return
            }

            // Looked up once and used by both the link-state and the direct paths.
            val targetRegistration = registeredPeers[request.targetPeerId]

            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Checking link-state table for target peer ${request.targetPeerId}")
            // Link-state routes take precedence over direct registration and distance-vector
            // routes.
            val linkStateNextHop = linkStateRoutingTable.nextHopFor(request.targetPeerId)
            if (linkStateNextHop != null) {
                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Found link-state route to ${request.targetPeerId} via next hop: $linkStateNextHop")
                // When the target is itself the next hop and is registered, the request goes out
                // on its registration with a 30 s wait.
                if (linkStateNextHop == request.targetPeerId && targetRegistration != null) {
                    linkStateForwardingCounts
                        .computeIfAbsent(linkStateNextHop) { AtomicInteger() }
                        .incrementAndGet()
                    recordRelayForwarding(linkStateNextHop)
                    forwardRequestToRegistered(request, targetRegistration, sourceController, inflightSink)
                    return
                }

                // Example: for target T with next hop R, R's sender is looked up among the
                // registrations, the client relay and the routing neighbors.
                val nextHop = findControllerForPeer(linkStateNextHop)
                if (nextHop != null) {
                    linkStateForwardingCounts
                        .computeIfAbsent(linkStateNextHop) { AtomicInteger() }
                        .incrementAndGet()
                    recordRelayForwarding(linkStateNextHop)
                    forwardRequestViaRoute(request, nextHop, linkStateNextHop, sourceController, inflightSink)
                    return
                }
                // Without a sender for the next hop, the later checks are tried.
                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Link-state next hop $linkStateNextHop has no controller; falling back to distance-vector routing")
            }

            // Used when link-state has no route or no usable next hop.
            if (targetRegistration != null) {
                recordRelayForwarding(request.targetPeerId)
                forwardRequestToRegistered(request, targetRegistration, sourceController, inflightSink)
                return
            }

            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Checking distance-vector routing table for ${request.targetPeerId}")
            
            // Distance-vector routes are the last option.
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
                // A route without a sender is answered as unreachable, not retried.
                sendReplyToSourceQuietly(
                    sourceController,
                    RelayProtocol.RelayResponse.error(request.requestId, request.sourcePeerId, request.targetPeerId, "Route exists but next hop $nextHopPeerId is unreachable")
                )
                return
            }
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] No route to target peer ${request.targetPeerId}")
            // No route of any kind.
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
        /**
         * Called just before the reply continuation is scheduled, and only when the forward was
         * written.
         */
        fun beforeAsyncForwardScheduled()
        /**
         * Called once per matching beforeAsyncForwardScheduled, from a finally block, after the
         * reply was sent or failed.
         */
        fun afterAsyncForwardCompleted()
    }

    /**
     * Writes the request to a registered peer's stream and replies to the source asynchronously
     * once the peer answers or 30 s pass; the calling thread does not wait.
     */
    private fun forwardRequestToRegistered(
        request: RelayProtocol.RelayRequest,
        targetRegistration: RegisteredPeer,
        sourceController: RelayMessageSender,
        inflightSink: InflightForwardSink?
    ) {
        val responseFuture = CompletableFuture<RelayProtocol.RelayResponse>()
        // Registered before the write, so the peer's reply, read on its own stream, finds the
        // future.
        pendingRequests[request.requestId] = responseFuture
        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Forwarding request ${request.requestId} to registered peer ${request.targetPeerId}")
        try {
            // Each relay hop sends a copy with the hop limit reduced by one.
            sendMessageAwaited(targetRegistration.controller, request.withDecrementedHopLimit().toJson())
        } catch (e: Exception) {
            pendingRequests.remove(request.requestId)
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Error forwarding request: ${e.message}")
            // A write failure removes the target's registration by id.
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
        // orTimeout completes the future with TimeoutException after 30,000 ms without a reply;
        // the continuation runs on the future's default async executor.
        responseFuture.orTimeout(REGISTERED_FORWARD_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .whenCompleteAsync({ targetResponse, throwable ->
                try {
                    // Removed here as well, so a late reply after the timeout is ignored.
                    pendingRequests.remove(request.requestId)
                    val replyMessage = buildRegisteredForwardReply(request, targetResponse, throwable)
                    sendReplyToSourceQuietly(sourceController, replyMessage)
                } finally {
                    // Always runs, so the sink's counts stay balanced.
                    inflightSink?.afterAsyncForwardCompleted()
                }
            })
    }

    /**
     * Same as forwardRequestToRegistered but through a next hop, with a 45 s wait; a write failure
     * does not change routing state.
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
            // The hop limit is reduced before the request is handed on.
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
        // A timeout here also drops the next hop as a routing neighbor, in
        // buildRoutedForwardReply.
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

    /**
     * Maps the outcome of a forwarded request to the reply for the source: the target's own
     * response when one arrived, otherwise an error.
     */
    private fun buildRegisteredForwardReply(
        request: RelayProtocol.RelayRequest,
        targetResponse: RelayProtocol.RelayResponse?,
        throwable: Throwable?
    ): RelayProtocol.RelayResponse {
        if (throwable == null && targetResponse != null) {
            if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Got response from target: success=${targetResponse.success}, errorMessage=${targetResponse.errorMessage}")
            // Returned as received, whether it reports success or failure.
            return targetResponse
        }
        // Completion exceptions are unwrapped so a timeout is recognised.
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

    /**
     * Like buildRegisteredForwardReply, plus removal of a next hop that timed out.
     */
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
                // A timed-out next hop is removed from the distance-vector neighbors, so later
                // requests route elsewhere.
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
     * Sends a reply to the source. On failure it closes the source stream at once with a 0 ms
     * flush, so the requester's read ends instead of waiting out its timeout.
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
        // Stream-backed senders block until the write completes; others use a plain send.
        if (sender is StreamRelayMessageSender) {
            sender.sendMessageAwaitingDelivery(json)
        } else {
            sender.sendMessage(json)
        }
    }

    /**
     * Strips CompletionException layers down to the underlying cause; the identity check stops a
     * self-referencing cause from looping.
     */
    private fun unwrapCompletionException(t: Throwable?): Throwable? {
        var current = t
        while (current is CompletionException && current.cause != null && current.cause !== current) {
            current = current.cause
        }
        return current
    }

    /*
     * RelayService connects to a relay entry point and keeps the relay connection alive.
     */
    /**
     * Find the RelayMessageSender for a peer by routing table lookup.
     *
     * Checks registered peers first (direct connections), then relay connection,
     * then the routing table.
     *
     * @param peerId The peer ID to look up
     * @return The controller for the peer
     */
    private fun findControllerForPeer(peerId: String): RelayMessageSender? {
        // 1. Check registered peers (direct connections)
        registeredPeers[peerId]?.controller?.let { return it }

        // 2. Check relay connection (if peer is the relay entry point)
        relayConnection?.let { conn ->
            if (conn.relayPeerId == peerId) {
                // The relay this peer is registered with is reached over the client connection.
                return conn.controller
            }
        }

        // 3. Check routing table for neighbor connections
        return routingTable.getNeighborController(peerId)
    }

    /**
     * Handle relay response by completing the matching pending request.
     */
    internal fun handleRelayResponse(response: RelayResponse) {
        // The future stays in the map, and the waiter removes it. A late or unknown reply does
        // nothing, and only the first completion counts.
        pendingRequests[response.requestId]?.complete(response)
    }

    /**
     * Handle ping message.
     *
     * Sends a pong back to the ping originator and refreshes the first registration owned by
     * this controller.
     */
    internal fun handlePing(ping: RelayPing, controller: RelayMessageSender) {
        // The pong is answered on the same sender the ping arrived on.
        val pong = RelayPong.fromPing(ping)
        // Send pong response
        controller.sendMessage(pong.toJson())
        // Update last seen time for the peer registered on this controller
        for ((peerId, registration) in registeredPeers) {
            // Identity match: only a registration holding this exact sender object is refreshed,
            // so one still holding its ACK-gate wrapper is not.
            if (registration.controller === controller) {
                // Extends the expiry by registrationTimeoutMs from now.
                registeredPeers[peerId] = registration.copy(
                    lastKeepalive = clock.currentTimeMillis(),
                    expiresAt = clock.currentTimeMillis() + config.registrationTimeoutMs
                )
                gossipHandler?.onPeerKeepaliveSuccess(peerId)
                // At most one registration per sender is refreshed.
                break
            }
        }
    }

    /**
     * Handle keepalive signal by refreshing the sender's registration.
     */
    internal fun handleKeepalive(keepalive: RelayKeepalive) {
        // Refreshes the registration named in the message; an unknown peer id is ignored.
        registeredPeers[keepalive.peerId]?.let { registration ->
            registeredPeers[keepalive.peerId] = registration.copy(
                lastKeepalive = clock.currentTimeMillis(),
                expiresAt = clock.currentTimeMillis() + config.registrationTimeoutMs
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
        // Throws for a malformed peer id before any dialing.
        val remotePeerId = PeerId.fromBase58(peer.peerId)

        // Fast path: reuse existing libp2p connection if available
        try {
            // Matched on the remote identity of each open secure session.
            val existingConn = host.network.connections.firstOrNull { conn ->
                conn.secureSession().remoteId.toBase58() == peer.peerId
            }
            if (existingConn != null) {
                val addr = existingConn.remoteAddress()
                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Fast path: found existing connection to ${peer.peerId} at $addr")
                val fastStartTime = System.currentTimeMillis()
                // Reuses the connection's remote address for the new stream.
                val streamFuture = host.newStream<Any>(
                    listOf(RelayProtocol.PROTOCOL_ID),
                    remotePeerId,
                    addr
                )
                // The stream's controller must arrive within 3 s; the cast relies on the relay
                // protocol binding producing a RelayStreamController.
                val controller = streamFuture.controller.get(3, TimeUnit.SECONDS) as RelayStreamController
                val fastElapsed = System.currentTimeMillis() - fastStartTime
                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Fast path: opened relay stream in ${fastElapsed}ms")
                return RelayConnection(peer.peerId, controller)
            } else {
                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Fast path: no existing connection to ${peer.peerId}")
            }
        } catch (e: Exception) {
            // Any fast-path failure, including the 3 s timeout, falls through to dialing.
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

        // Throws IllegalArgumentException when every address was blank, a wildcard or
        // circuit-relay.
        require(addresses.isNotEmpty()) {
            "Peer ${peer.peerId} has no usable direct multiaddresses " +
                "(had ${peer.multiaddresses.size} total, all circuit-relay or wildcard)"
        }

        // Per-address TCP probe budget, spent before the libp2p dial.
        val reachabilityTimeoutMs = 2000
        // Overall wait, in seconds, for the first successful stream.
        val connectionTimeout = 30L
        if (urlProtocolDebugLogging) {
            println(
                "[RELAY-DEBUG] Slow path: dialing ${addresses.size} addresses " +
                    "(reachability ${reachabilityTimeoutMs}ms, handshake budget ${connectionTimeout}s)"
            )
        }

        val startTime = System.currentTimeMillis()
        // The first successful connection; later successes are closed.
        val winner = AtomicReference<RelayConnection?>(null)
        // Error of the first failed attempt, reported if all attempts fail.
        val firstError = AtomicReference<Throwable?>(null)
        // Attempts still running; the one that brings this to 0 settles the result if nothing won.
        val pending = AtomicInteger(addresses.size)
        // Completed by the winner, by the last failure, or by the timeout handler below; later
        // completions are ignored.
        val resultReady = CompletableFuture<RelayConnection>()
        // Stream of the winner, kept so the cleanup below does not close it.
        val winnerStream = AtomicReference<StreamPromise<*>?>(null)

        val attemptFutures = addresses.map { address ->
            val streamHolder = AtomicReference<StreamPromise<*>?>(null)
            // One reachability budget is enforced before each dial.
            val attempt = probeReachableAsync(address, reachabilityTimeoutMs, clock).thenCompose { reachable ->
                if (!reachable) {
                    // Unreachable addresses fail without a libp2p dial.
                    CompletableFuture.failedFuture<RelayConnection>(
                        IllegalStateException("$address not reachable within ${reachabilityTimeoutMs}ms")
                    )
                } else {
                    val stream = host.newStream<Any>(
                        listOf(RelayProtocol.PROTOCOL_ID),
                        remotePeerId,
                        Multiaddr(address)
                    )
                    // Remembered so a losing stream can be closed when the race settles.
                    streamHolder.set(stream)
                    stream.controller.thenApply { RelayConnection(peer.peerId, it as RelayStreamController) }
                }
            }
            attempt.whenComplete { conn, error ->
                if (error == null && conn != null) {
                    // compareAndSet picks exactly one winner among concurrent successes.
                    if (winner.compareAndSet(null, conn)) {
                        winnerStream.set(streamHolder.get())
                        resultReady.complete(conn)
                    } else {
                        // Another address already won; drop this connection
                        try {
                            // The losing connection is closed; close errors are ignored.
                            conn.close()
                        } catch (e: Exception) {
                        }
                    }
                } else if (error != null) {
                    // Later errors are logged but not reported.
                    firstError.compareAndSet(null, error)
                    if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Slow path: $address failed: ${error.message}")
                }
                // The last attempt to finish reports failure if nothing has won
                if (pending.decrementAndGet() == 0) {
                    // Has no effect if a winner already completed the result. Example: if A is
                    // unreachable and B connects after 300 ms, B wins; when A's probe fails 2 s
                    // in, the count reaches 0 but the result is already set.
                    resultReady.completeExceptionally(
                        firstError.get()
                            ?: IllegalStateException("No relay address of ${peer.peerId} connected (tried ${addresses.size})")
                    )
                }
            }
            // Once a result is settled, close this attempt's stream unless it won
            resultReady.whenComplete { _, _ ->
                val stream = streamHolder.get()
                // Streams of losing attempts are closed once opened; the winner's stream is kept.
                if (stream != null && stream !== winnerStream.get()) {
                    stream.stream.thenAccept { it.close() }
                }
            }
            // Kept so the timeout path can close late connections.
            attempt
        }

        return try {
            // Waits up to 30 s for the first winner.
            resultReady.get(connectionTimeout, TimeUnit.SECONDS).also {
                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Slow path: successfully connected in ${System.currentTimeMillis() - startTime}ms")
            }
        } catch (e: TimeoutException) {
            // Prevent any still-running dial from returning a stream after registration has failed.
            resultReady.completeExceptionally(e)
            // A winner that arrived between the timeout and the exceptional completion is closed.
            winner.getAndSet(null)?.let {
                try {
                    it.close()
                } catch (e1: Exception) {
                }
            }
            // Attempts that finish later close their connections as they arrive.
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
            // Unwraps the attempt's own failure, such as the probe or dial error.
            throw e.cause ?: e
        }
    }

    private fun startKeepalive(connection: RelayConnection) {
        taskLock.withLock {
            // Each new connection starts with a clean failure count.
            consecutiveKeepaliveFailures = 0
            // Runs every keepaliveIntervalMs on the shared executor, the first time after one
            // interval.
            keepaliveTask = executor.scheduleAtFixedRate(
                {
                    try {
                        // A task left over from an earlier connection does nothing.
                        if (!closed.get() && relayConnection == connection) {
                            // Ping/pong round-trip: verify the control controller is alive
                            val pingId = UUID.randomUUID().toString()
                            val ping = RelayPing(pingId)
                            val pongFuture = CompletableFuture<RelayPong>()
                            // Registered before sending, so the listener can complete it when the
                            // pong arrives.
                            pendingPings[pingId] = pongFuture
                            try {
                                // Send ping on the persistent control connection controller
                                connection.sendMessage(ping.toJson())
                                // Wait for pong within 2/3 of keepalive interval
                                val pongTimeoutMs = config.keepaliveIntervalMs * 2 / 3
                                // Waits two thirds of the interval, e.g. 10,000 ms for a 15,000 ms
                                // interval, so each ping finishes before the next run.
                                pongFuture.get(pongTimeoutMs, TimeUnit.MILLISECONDS)
                                // An answered ping resets the count.
                                consecutiveKeepaliveFailures = 0
                            } catch (e: TimeoutException) {
                                consecutiveKeepaliveFailures++
                                if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Keepalive ping timeout ($consecutiveKeepaliveFailures/$maxConsecutiveKeepaliveFailures)")
                                // After three timeouts in a row the connection is dropped; the
                                // reconnection task, if running, then registers again.
                                if (consecutiveKeepaliveFailures >= maxConsecutiveKeepaliveFailures) {
                                    if (urlProtocolDebugLogging) println("[RELAY-DEBUG] $maxConsecutiveKeepaliveFailures consecutive keepalive failures - marking connection dead")
                                    // Only this connection is dropped; a newer one is left alone.
                                    if (relayConnection == connection) {
                                        relayConnection = null
                                        connectedRelayPeerId = null
                                    }
                                }
                            } finally {
                                // Removed whether or not the pong arrived, so a late pong is
                                // ignored.
                                pendingPings.remove(pingId)
                            }
                        }
                    } catch (e: Exception) {
                        // Send errors and futures failed by close also count toward the limit.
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

    // Starts a background thread that reads and dispatches messages arriving on the given relay connection.
    private fun startRequestListener(connection: RelayConnection) {
        // Short id for thread and log names.
        val peerIdShort = peerId.takeLast(8)
        // Per-thread flag, stored in listenerStopSignal so cleanup can stop this thread alone.
        val stopSignal = AtomicBoolean(false)

        taskLock.withLock {
            listenerStopSignal = stopSignal

            // Started at once; reads frames and dispatches them until stopped.
            val thread = thread(name = "RelayService-listener-$peerIdShort") {
                if (urlProtocolDebugLogging) println("[RELAY-LISTENER-$peerIdShort] Listener thread started!")
                try {
                    // Exits when the service closes, the flag is set, the service moves to another
                    // connection, or the thread is interrupted.
                    while (!closed.get() && !stopSignal.get() &&
                           relayConnection == connection &&
                           !Thread.currentThread().isInterrupted) {
                        // A null after 60 s with no frame simply loops again, unless the stream
                        // has closed.
                        val message = connection.readMessage(60, TimeUnit.SECONDS)
                        if (message != null) {
                            val messageType = message.optString("type", "unknown")
                            if (urlProtocolDebugLogging) println("[RELAY-LISTENER-$peerIdShort] Received message of type: $messageType")

                            // Rechecked after the blocking read, so a frame read during shutdown
                            // is not handled.
                            if (stopSignal.get() || Thread.currentThread().isInterrupted) {
                                break
                            }

                            // Relay types are tried first; an IllegalArgumentException means try
                            // gossip.
                            val parsedMessage = try {
                                RelayProtocol.parseMessage(message)
                            } catch (e: IllegalArgumentException) {
                                try {
                                    GossipProtocol.parseMessage(message)
                                } catch (e2: Exception) {
                                    // Unknown message type - ignore it
                                    val type = message.optString("type", "unknown")
                                    if (urlProtocolDebugLogging) println("[RELAY-CLIENT] Ignoring unknown message type: $type")
                                    // Unknown types are skipped, not fatal.
                                    continue
                                }
                            }

                            when (parsedMessage) {
                                is RelayProtocol.RelayRequest -> {
                                    if (urlProtocolDebugLogging) println("[RELAY-CLIENT] Received relay_request: requestId=${parsedMessage.requestId}, sourcePeerId=${parsedMessage.sourcePeerId}")

                                    // Read once, so an unregister during handling does not change
                                    // the handler mid-call.
                                    val handler = requestHandler
                                    val response = if (handler != null) {
                                        try {
                                            // Runs on this thread, so a slow handler delays all
                                            // later frames on the connection, pongs included.
                                            val result = handler(parsedMessage)
                                            if (urlProtocolDebugLogging) println("[RELAY-CLIENT] Handler returned: success=${result.success}, errorMessage=${result.errorMessage}")
                                            result
                                        } catch (e: Exception) {
                                            if (urlProtocolDebugLogging) println("[RELAY-CLIENT] Handler threw exception: ${e.message}")
                                            e.printStackTrace()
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

                                    // The reply goes back on the same connection; a send failure
                                    // ends the listener through the outer catch.
                                    connection.sendMessage(response.toJson())
                                }

                                is RelayProtocol.RelayPing -> {
                                    val pong = RelayProtocol.RelayPong.fromPing(parsedMessage)
                                    // Pings from the relay are answered on the same connection.
                                    connection.sendMessage(pong.toJson())
                                }

                                is RelayProtocol.RelayPong -> {
                                    // Pongs without a pending ping, such as late ones, are
                                    // ignored.
                                    val future = pendingPings.remove(parsedMessage.id)
                                    if (future != null) {
                                        // Round-trip time becomes this link's cost, at least 1 ms,
                                        // and is flooded before the waiting keepalive is released.
                                        linkStateLinkCosts[connection.relayPeerId] = parsedMessage.calculateLatencyMs().coerceAtLeast(1L)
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
                                    // Peer lists from the relay go to the gossip handler as
                                    // PeerInfo entries.
                                    gossipHandler?.onPeersReceived(peerInfoList)
                                }

                                is GossipProtocol.ServiceAnnouncement -> {
                                    if (urlProtocolDebugLogging) println("[RELAY-CLIENT] Received service announcement via relay: '${parsedMessage.serviceIdentifier}'")
                                    gossipHandler?.onServiceAnnouncement(parsedMessage)
                                }

                                is GossipProtocol.ServiceWithdrawal -> {
                                    if (urlProtocolDebugLogging) println("[RELAY-CLIENT-${peerId.takeLast(8)}] Received service withdrawal via relay: '${parsedMessage.serviceIdentifier}'")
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
                                    // Only exchange responses carry peers to record; requests are
                                    // ignored.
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
                                    // An LSA on this connection comes from the relay, which is
                                    // then excluded from the reflood.
                                    val senderPeerId = connection.relayPeerId
                                    if (urlProtocolDebugLogging) println("[RELAY-CLIENT] Received LSA from ${parsedMessage.originPeerId} via relay $senderPeerId with ${parsedMessage.links.size} links")
                                    processLinkStateAdvertisement(parsedMessage, senderPeerId)
                                }

                                is RelayProtocol.RelayResponse -> {
                                    if (urlProtocolDebugLogging) println("[RELAY-CLIENT] Received relay_response: requestId=${parsedMessage.requestId}, success=${parsedMessage.success}")
                                    // Replies to requests this peer forwarded over the relay
                                    // connection.
                                    handleRelayResponse(parsedMessage)
                                }
                            }

                        } else if (connection.isClosed()) {
                            // On a closed stream, this connection is dropped so the keepalive and
                            // reconnection task see it gone.
                            if (relayConnection == connection) {
                                relayConnection = null
                                connectedRelayPeerId = null
                            }
                            break
                        }
                    }
                } catch (e: InterruptedException) {
                    // Restores the interrupt and exits.
                    Thread.currentThread().interrupt()
                } catch (e: Exception) {
                    // Other failures, such as an invalid frame length, end the listener and drop
                    // the connection, unless it was already being stopped.
                    if (relayConnection == connection && !Thread.currentThread().isInterrupted) {
                        if (urlProtocolDebugLogging) println("[RELAY-DEBUG] Request listener died: ${e.message}")
                        relayConnection = null
                        connectedRelayPeerId = null
                    }
                }
            }

            // Stored so cleanup can interrupt and join it.
            listenerThread = thread
        }
    }

    /**
     * Scheduling happens under taskLock, so the field assignment does not race with cancellation.
     */
    private fun startReconnectionTask() {
        taskLock.withLock {
            scheduleNextReconnectAttempt()
        }
    }

    /**
     * Returns the live table, not a copy.
     */
    fun getRoutingTable(): RoutingTable = routingTable

    /**
     * Sends only on an existing connection: there is no reconnect, and a send failure throws to
     * the caller.
     */
    fun sendGossipMessage(gossipJson: JSONObject): Boolean {
        val connection = relayConnection
        if (connection != null) {
            connection.sendMessage(gossipJson)
            return true
        }
        return false
    }

    /**
     * Schedules the next reconnection attempt, backing off exponentially on failure.
     */
    private fun scheduleNextReconnectAttempt() {
        // Each run schedules the next one after currentReconnectDelayMs, read when it is
        // scheduled. This forms a chain that ends only on close, unregister or cancellation.
        reconnectionTask = executor.schedule({
            try {
                // After close the chain ends.
                if (closed.get()) return@schedule
                
                // After unregisterFromRelay these are null, and the chain ends without
                // rescheduling.
                val relayPeerId = registeredRelayPeerId ?: return@schedule
                val services = registeredServices
                val handler = requestHandler ?: return@schedule
                
                // Registers only when no connection is held.
                if (relayConnection == null) {
                    reconnectAttempts++
                    
                    var effectiveRelayPeerId = relayPeerId
                    
                    // Example: three failures in a row to R trigger this check on the fourth run.
                    if (consecutiveSameRelayFailures >= maxSameRelayAttempts) {
                        if (urlProtocolDebugLogging) {
                            println("[RELAY-DEBUG] $consecutiveSameRelayFailures consecutive failures to relay ${relayPeerId}, looking for alternative...")
                        }
                        
                        val alternativeRelay = alternativeRelaySelector?.invoke()
                        // An alternative equal to the current relay does not count.
                        if (alternativeRelay != null && alternativeRelay.peerId != relayPeerId) {
                            if (urlProtocolDebugLogging) {
                                println("[RELAY-DEBUG] Found alternative relay: ${alternativeRelay.peerId}")
                            }
                            // Later runs also target the alternative.
                            registeredRelayPeerId = alternativeRelay.peerId
                            effectiveRelayPeerId = alternativeRelay.peerId
                            consecutiveSameRelayFailures = 0
                            // Backoff restarts for the new relay.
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
                        // Uses the same registration path as registerWithRelay, including the ACK
                        // wait.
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
                            // Example: the delays grow 1,000, 2,000, 4,000 ... until capped at
                            // 60,000 ms.
                            consecutiveSameRelayFailures++
                            currentReconnectDelayMs = minOf(currentReconnectDelayMs * 2, maxReconnectDelayMs)
                        }
                    } catch (e: Exception) {
                        if (urlProtocolDebugLogging) {
                            println("[RELAY-DEBUG] Reconnect failed: ${e.message}")
                        }
                        // A thrown failure counts the same as a refused registration.
                        consecutiveSameRelayFailures++
                        currentReconnectDelayMs = minOf(currentReconnectDelayMs * 2, maxReconnectDelayMs)
                    }
                } else {
                    // With a live connection, the chain keeps checking at the base delay.
                    currentReconnectDelayMs = baseReconnectDelayMs
                    consecutiveSameRelayFailures = 0
                }
                
                if (!closed.get()) {
                    // The ReentrantLock is held while scheduling, as in startReconnectionTask.
                    taskLock.lock()
                    try {
                        scheduleNextReconnectAttempt()
                    } finally {
                        taskLock.unlock()
                    }
                }
            } catch (e: Exception) {
                // Any unexpected error still schedules the next run, so the chain does not end
                // silently.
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
        }, currentReconnectDelayMs, TimeUnit.MILLISECONDS)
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
                    join(1000)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
            listenerThread = null
        } finally {
            taskLock.unlock()
        }
    }

    /**
     * Runs on the scheduler started by start and removes registrations whose expiry has passed.
     */
    private fun cleanupExpiredRegistrations() {
        val now = clock.currentTimeMillis()
        // Snapshot of the expired entries; each id is removed below.
        val expired = registeredPeers.filter { it.value.expiresAt < now }
        for (peerId in expired.keys) {
            val peer = registeredPeers.remove(peerId)
            if (peer != null) {
                // Service withdrawals are broadcast for the expired peer before its routing
                // neighbor is removed.
                withdrawServicesForPeer(peerId, peer)
                routingTable.removeNeighbor(peerId)
                try {
                    // Closes its stream; errors are ignored.
                    peer.controller.close()
                } catch (_: Exception) {}
            }
        }
    }

    /**
     * Builds withdrawals for the services a peer registered with and for any cached announcements
     * it provided. Each one is recorded, passed to the gossip handler and forwarded to all other
     * registered peers.
     */
    private fun withdrawServicesForPeer(peerId: String, registration: RegisteredPeer) {
        // The LinkedHashSet merges both sources without duplicates, with the registered services
        // first.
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
            // The cached URL is used only if the cached announcement is from this peer; otherwise
            // the default form.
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
            
            // Recorded first, so a stale announcement arriving during the broadcast is refused.
            recordServiceWithdrawal(serviceIdentifier, peerId, withdrawal.timestamp)
            gossipHandler?.onServiceWithdrawal(withdrawal)
            // The departed peer itself is excluded.
            forwardGossipToRegisteredPeers(withdrawal.toJson(), excludePeerId = peerId)
        }
    }

    private fun isPubliclyRoutable(): Boolean {
        val listenAddresses = host.listenAddresses()
        val effectiveAddresses = PublicAddressDiscovery.getEffectiveAddresses(
            listenAddresses,
            getPeerId()
        )
        return effectiveAddresses.any { !isPrivateAddress(it) }
    }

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
        // Runs once; later calls return at once.
        if (!closed.compareAndSet(false, true)) {
            return
        }
        
        taskLock.lock()
        try {
            // Cancelled with interruption, unlike the cleanup used during re-registration.
            keepaliveTask?.cancel(true)
            keepaliveTask = null
            reconnectionTask?.cancel(true)
            reconnectionTask = null
        } finally {
            taskLock.unlock()
        }
        
        // One exception instance fails every waiter; waiters blocked in get see it as the cause of
        // ExecutionException.
        val closedError = RelayException("RelayService closed")
        pendingPings.values.forEach { future ->
            future.completeExceptionally(closedError)
        }
        pendingPings.clear()
        
        pendingRequests.values.forEach { future ->
            future.completeExceptionally(closedError)
        }
        pendingRequests.clear()
        
        // The client connection is closed with its default flush timeout.
        relayConnection?.close()
        relayConnection = null
        connectedRelayPeerId = null

        // Best-effort notification: compare-and-remove per peer so concurrent closes
        // do not double-emit. Only the thread that actually removes a given registration notifies.
        val snapshot = registeredPeers.entries.toList()
        for ((remotePeerId, registration) in snapshot) {
            // Removal with the expected value succeeds for only one thread, so each peer gets at
            // most one unregister notice.
            if (registeredPeers.remove(remotePeerId, registration)) {
                try {
                    registration.controller.sendMessage(
                        RelayProtocol.RelayUnregister(RelayProtocol.nextMessageId(), remotePeerId).toJson(),
                    )
                } catch (error: Exception) {
                    if (urlProtocolDebugLogging) {
                        println("[RELAY] Failed to send RELAY_UNREGISTER to $remotePeerId during shutdown: ${error.message}")
                    }
                }
            }
        }

        // The registrations notified above are closed too, along with any added meanwhile.
        for (reg in snapshot.map { it.value } + registeredPeers.values) {
            try {
                // Close errors are ignored; every sender in the snapshot, and any added since, is
                // closed.
                reg.controller.close()
            } catch (_: Exception) {}
        }
        // Cleared after closing, so no registration is left behind.
        registeredPeers.clear()

        taskLock.lock()
        try {
            // Same listener stop as cleanupListenerAndKeepalive, but with a 1 s join.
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
            // Waits up to 5 s; a timeout is reported on stderr and close returns anyway.
            val terminated = executor.awaitTermination(5, TimeUnit.SECONDS)
            if (!terminated) {
                System.err.println("RelayService.close(): executor did not terminate within 5 seconds of shutdownNow(); a keepalive/reconnect task is parked on a non-interruptible wait. Its daemon worker threads will exit when that wait's own timeout fires.")
            }
        } catch (_: InterruptedException) {
            // Restores the interrupt flag.
            Thread.currentThread().interrupt()
        }
    }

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


    /**
     * Builds a fetch for one response chunk: an empty payload and the caller's original headers
     * plus the support flag, the transfer id and the index.
     */
    private fun buildChunkFetch(
        targetPeerId: String,
        path: String,
        headers: Map<String, String>,
        firstChunk: ParsedResponseChunk,
        seq: Int
    ): RelayProtocol.RelayRequest {
        // A fresh request id, so each fetch reply can be matched separately.
        return RelayProtocol.RelayRequest(
            requestId = RelayProtocol.nextMessageId(),
            sourcePeerId = getPeerId(),
            targetPeerId = targetPeerId,
            payload = "",
            path = path,
            headers = headers + mapOf(
                responseChunkSupportHeader to "true",
                responseChunkFetchHeader to firstChunk.transferId,
                responseChunkSeqHeader to seq.toString()
            )
        )
    }

    /**
     * Same fetch as buildChunkFetch, written to the stream without waiting for its reply.
     */
    private fun sendChunkFetch(
        connection: RelayConnection,
        targetPeerId: String,
        path: String,
        headers: Map<String, String>,
        firstChunk: ParsedResponseChunk,
        seq: Int
    ) {
        val fetchRequest = RelayProtocol.RelayRequest(
            requestId = RelayProtocol.nextMessageId(),
            sourcePeerId = getPeerId(),
            targetPeerId = targetPeerId,
            payload = "",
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

/**
 * True for the exact sender or an ACK-gate wrapper around it, so stream cleanup matches a
 * registration before or after the post-ACK swap.
 */
internal fun RelayMessageSender.matchesStreamSender(sender: RelayMessageSender): Boolean {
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

    // The host comes from the first address-protocol segment found.
    val hostIdx = parts.indexOfFirst { it == "ip4" || it == "ip6" || it == "dns" || it == "dns4" || it == "dns6" }
    // Example: /ip4/<host>/tcp/4001 splits to [ip4, <host>, tcp, 4001], giving host index 0 and
    // tcp index 2.
    val tcpIdx = parts.indexOf("tcp")

    // An address without a host or a port resolves to false without opening a socket.
    if (hostIdx < 0 || hostIdx + 1 >= parts.size || tcpIdx < 0 || tcpIdx + 1 >= parts.size) {
        return CompletableFuture.completedFuture(false)
    }
    // DNS names are resolved when the InetSocketAddress is constructed, before connecting.
    val host = parts[hostIdx + 1]
    // A non-numeric port gives false.
    val port = parts[tcpIdx + 1].toIntOrNull() ?: return CompletableFuture.completedFuture(false)

    val channel = try {
        AsynchronousSocketChannel.open()
    } catch (_: Exception) {
        // A failure to open a channel also gives false.
        return CompletableFuture.completedFuture(false)
    }
    val result = CompletableFuture<Boolean>()
    // The channel is closed however the result completes.
    result.whenComplete { _, _ ->
        try {
            channel.close()
        } catch (_: Exception) {
        }
    }
    try {
        // Asynchronous connect; success or failure arrives through the handler.
        channel.connect(
            InetSocketAddress(host, port),
            null,
            object : CompletionHandler<Void?, Any?> {
                override fun completed(unused: Void?, attachment: Any?) {
                    result.complete(true)
                }

                override fun failed(exc: Throwable, attachment: Any?) {
                    // Refused or unreachable addresses give false rather than an exception.
                    result.complete(false)
                }
            },
        )
    } catch (_: Exception) {
        // A synchronous throw, such as from an unresolved host, also gives false.
        result.complete(false)
    }
    // The timeout runs on the injected clock; with a test clock it fires only when that clock
    // reaches the deadline, and it has no effect if the connect already finished.
    val timeout = clock.schedule(clock.currentTimeMillis() + timeoutMs) { result.complete(false) }
    // Cancels the timer once the result is settled.
    result.whenComplete { _, _ -> clock.unschedule(timeout) }
    return result
}

/**
 * Addresses to register for this node: the effective public addresses, or loopback
 * addresses on the listening TCP ports when none are known.
 */
internal fun ownRegistrationMultiaddresses(host: Host, peerId: String): List<String> {
    // Discovered or effective addresses take precedence.
    val effective = PublicAddressDiscovery.getEffectiveAddresses(host.listenAddresses(), peerId)
    if (effective.isNotEmpty()) return effective
    return host.listenAddresses()
        .mapNotNull { addr ->
            val portMatch = Regex("/tcp/(\\d+)").find(addr.toString())
            portMatch?.groupValues?.get(1)?.let { "/ip4/127.0.0.1/tcp/$it/p2p/$peerId" }
        }
        .distinct()
}

/**
 * The transport part comes from this host's first effective address, with any trailing /p2p/ id
 * removed. The result is <base>/p2p/<relay>/p2p-circuit/p2p/<target>, or just the id form when no
 * address is known.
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

/**
 * Categories that a RoutingDecision can report.
 */
internal enum class RoutingDecisionKind {
    PEER_ROUTE,
    RELAY_REGISTERED_CLIENT,
    UNIVERSAL_RELAY,
    NO_DIRECT_ROUTE_DROPPED
}

/**
 * Outcome of a routing choice: its kind, optional next hop, destination, optional ttl and reason.
 */
internal data class RoutingDecision(
    val kind: RoutingDecisionKind,
    val nextHopPeerId: String? = null,
    val destinationPeerId: String,
    val ttl: Int? = null,
    val reason: String? = null
) {
    /**
     * Alias for nextHopPeerId.
     */
    val viaPeer: String? get() = nextHopPeerId
}

/** Result of relay reservation attempt */
data class RelayReservation(
    val ttlMs: Long,
    val maxDataBytes: Long,
    val reservationId: String
)

/**
 * Exception for relay issues.
 */
class RelayException(message: String, cause: Throwable? = null) : Exception(message, cause)
