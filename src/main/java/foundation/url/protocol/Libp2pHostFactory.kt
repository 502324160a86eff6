package foundation.url.protocol

import io.libp2p.core.Host
import io.libp2p.core.PeerId
import io.libp2p.core.Stream
import io.libp2p.core.crypto.KeyType
import io.libp2p.core.crypto.PrivKey
import io.libp2p.core.crypto.generateKeyPair
import io.libp2p.core.dsl.host
import io.libp2p.core.multiformats.Multiaddr
import io.libp2p.core.mux.StreamMuxerProtocol
import io.libp2p.crypto.keys.unmarshalEd25519PrivateKey
import io.libp2p.protocol.Identify
import io.libp2p.protocol.IdentifyController
import io.libp2p.protocol.Ping
import io.libp2p.security.noise.NoiseXXSecureChannel
import io.libp2p.transport.tcp.TcpTransport
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.Channel
import io.netty.channel.ServerChannel
import io.netty.channel.WriteBufferWaterMark
import io.netty.util.AttributeKey
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.json.JSONObject

/**
 * Factory to create libp2p [Host] instances with sensible defaults
 * for RPC peer communication.
 *
 * Uses TCP transport, Noise encryption, Yamux/Mplex multiplexing,
 * and the Ping and Identify protocols.
 */
object Libp2pHostFactory {

    /**
     * Generate a libp2p Ed25519 private key from a shared secret string.
     * Uses SHA-256 to produce an Ed25519 seed from the secret password.
     * Both sides must use the same secret to generate the same key.
     */
    fun generateKeyFromSeed(seed: String): PrivKey {
        // A new digest instance per call, since MessageDigest is not thread-safe and this object
        // is shared.
        val digest = MessageDigest.getInstance("SHA-256")
        // toByteArray() uses UTF-8, so both sides get the same seed for the same text regardless
        // of platform default charset. A different encoding would give a different PeerId.
        val seedBytes = digest.digest(seed.toByteArray())

        // SHA-256 always returns 32 bytes, which is exactly the Ed25519 seed length, so any secret
        // string, including an empty one, yields a valid key. Offset 0 reads the whole digest.
        val privateKeyParams = Ed25519PrivateKeyParameters(seedBytes, 0)
        val publicKeyParams = privateKeyParams.generatePublicKey()

        // libp2p unmarshalEd25519PrivateKey expects 64 bytes: 32 private + 32 public
        val privateKeyBytes = privateKeyParams.encoded
        val publicKeyBytes = publicKeyParams.encoded
        val combinedBytes = privateKeyBytes + publicKeyBytes

        // The argument must be exactly 64 bytes: the 32-byte seed followed by its 32-byte public
        // key. Passing only the seed, or the pair in the other order, would be rejected or yield a
        // different key.
        return unmarshalEd25519PrivateKey(combinedBytes)
    }

    // Admission control instance per host, added to each host's streamPreHandler in debug{}.
    // Weak keys so hosts that are no longer referenced can be collected.
    private val inboundAdmissionControls = Collections.synchronizedMap(
        WeakHashMap<Host, InboundSubstreamAdmissionControl>()
    )

    /** Get the [InboundSubstreamAdmissionControl] for a host created by this factory. */
    fun inboundAdmissionControlFor(host: Host): InboundSubstreamAdmissionControl? =
        inboundAdmissionControls[host]

    /**
     * Create a libp2p Host configured for RPC.
     *
     * @param listenAddresses Multiaddress strings to listen on, e.g. "/ip4/0.0.0.0/tcp/0"
     * @param protocols Protocol IDs to support, e.g. "/aicli-rpc/1.0.0"
     * @param keyPair Optional Ed25519 private key for deterministic PeerId
     * @return Configured libp2p Host, ready to start
     */
    fun createHost(
        listenAddresses: List<String> = listOf("/ip4/0.0.0.0/tcp/0"),
        protocols: List<String> = listOf("/aicli-rpc/1.0.0"),
        keyPair: PrivKey? = null
    ): Host {
        // One admission control per host, created before the builder so the same instance is both
        // added to the stream pre-handler and stored in the map.
        val admission = InboundSubstreamAdmissionControl()
        val host = host {
            identity {
                // Generate new Ed25519 key if not provided
                val keyPairToUse = keyPair ?: generateRandomEd25519Key()
                // The key is chosen once, outside the factory lambda, so repeated factory calls
                // return the same identity and PeerId.
                setFactory { keyPairToUse }
            }
            transports {
                +::TcpTransport
            }
            secureChannels {
                // Noise XX is the only secure channel, so peers that offer no Noise cannot
                // connect.
                add(::NoiseXXSecureChannel)
            }
            muxers {
                +StreamMuxerProtocol.getYamux()
                +StreamMuxerProtocol.Mplex
            }
            network {
                // Each string is parsed as a multiaddr when the host is built. An empty list
                // leaves the host with no listener, able only to dial out. Port 0 lets the OS pick
                // a free port.
                listenAddresses.forEach { listen(it) }
            }
            protocols {
                +Ping()                  // Liveness check
                +Identify()              // Capability discovery
                +Libp2pRpcBinding()      // RPC over libp2p streams
                +RelayClientProtocolBinding()  // Relay client
            }
            // Every new stream passes through the admission control first
            debug {
                // Added as a pre-handler so every new stream, inbound or outbound, reaches it
                // before protocol negotiation.
                streamPreHandler.addHandler(admission)
            }
        }
        // Registered only after host{} returns, so inboundAdmissionControlFor gives null for a
        // host still being built. The weak key lets the entry vanish once the host is unreachable;
        // the value holds no reference back to the host here.
        inboundAdmissionControls[host] = admission
        return host
    }

    /**
     * Create a libp2p Host with Libp2pRpcBinding and a relay protocol
     * backed by [relayService].
     */
    fun createHostWithRelay(
        listenAddresses: List<String> = listOf("/ip4/0.0.0.0/tcp/0"),
        relayService: RelayService,
        keyPair: PrivKey? = null
    ): Host {
        val admission = InboundSubstreamAdmissionControl()
        val host = host {
            identity {
                val keyPairToUse = keyPair ?: generateRandomEd25519Key()
                setFactory { keyPairToUse }
            }
            transports {
                +::TcpTransport
            }
            secureChannels {
                add(::NoiseXXSecureChannel)
            }
            muxers {
                +StreamMuxerProtocol.getYamux()
                +StreamMuxerProtocol.Mplex
            }
            network {
                listenAddresses.forEach { listen(it) }
            }
            protocols {
                +Ping()
                +Identify()
                +Libp2pRpcBinding()
                +RelayProtocolBinding(relayService)
            }
            debug {
                streamPreHandler.addHandler(admission)
            }
        }
        inboundAdmissionControls[host] = admission
        return host
    }

    /**
     * Create a libp2p Host with Libp2pRpcBinding and a relay protocol
     * served through [relayHandler].
     */
    fun createHostWithDeferredRelay(
        listenAddresses: List<String> = listOf("/ip4/0.0.0.0/tcp/0"),
        relayHandler: DeferredRelayHandler,
        keyPair: PrivKey? = null
    ): Host {
        val admission = InboundSubstreamAdmissionControl()
        val host = host {
            identity {
                val keyPairToUse = keyPair ?: generateRandomEd25519Key()
                setFactory { keyPairToUse }
            }
            transports {
                +::TcpTransport
            }
            secureChannels {
                add(::NoiseXXSecureChannel)
            }
            muxers {
                +StreamMuxerProtocol.getYamux()
                +StreamMuxerProtocol.Mplex
            }
            network {
                listenAddresses.forEach { listen(it) }
            }
            protocols {
                +Ping()
                +Identify()
                +Libp2pRpcBinding()
                +DeferredRelayProtocolBinding(relayHandler)
            }
            debug {
                streamPreHandler.addHandler(admission)
            }
        }
        inboundAdmissionControls[host] = admission
        return host
    }

    /**
     * Create a libp2p Host configured for serving RPC requests with full protocol stack:
     * - TCP + Noise + Yamux/Mplex (transport/security/muxing)
     * - Ping + Identify (liveness/capabilities)
     * - UnifiedRpcProtocolBinding (RPC and gossip)
     * - DeferredRelayProtocolBinding (relay traffic)
     *
     * @param listenAddresses Multiaddresses to bind, default "/ip4/0.0.0.0/tcp/0"
     * @param requestHandler Handler for inbound RPC requests
     * @param keyPair Optional Ed25519 private key for deterministic PeerId
     * @param deferredRelayHandler Optional pre-built relay handler. If null, creates a new one.
     * @param gossipHandler Optional handler for inbound gossip frames.
     * @param idleTimeoutSeconds Seconds of RPC idle time. Default 120.
     * @param onDirectPeerContact Optional callback given a peer's id on direct contact.
     * @return Configured libp2p Host with full protocol stack
     */
    fun createServerHost(
        listenAddresses: List<String> = listOf("/ip4/0.0.0.0/tcp/0"),
        requestHandler: RpcRequestHandler,
        keyPair: PrivKey? = null,
        deferredRelayHandler: DeferredRelayHandler? = null,
        gossipHandler: GossipHandler? = null,
        idleTimeoutSeconds: Long = RPC_STREAM_IDLE_TIMEOUT_SECONDS,
        onDirectPeerContact: ((String) -> Unit)? = null
    ): Host {
        // When no handler is passed a fresh one is made, but it is not returned; callers that need
        // to wire it later should use createServerHostWithRelayHandler.
        val relayHandler = deferredRelayHandler ?: DeferredRelayHandler()
        val admission = InboundSubstreamAdmissionControl()
        val host = host {
            identity {
                val keyPairToUse = keyPair ?: generateRandomEd25519Key()
                setFactory { keyPairToUse }
            }
            transports {
                +::TcpTransport
            }
            secureChannels {
                add(::NoiseXXSecureChannel)
            }
            muxers {
                +StreamMuxerProtocol.getYamux()
                +StreamMuxerProtocol.Mplex
            }
            network {
                listenAddresses.forEach { listen(it) }
            }
            protocols {
                +Ping()
                +Identify()
                +UnifiedRpcProtocolBinding(
                    requestHandler = requestHandler,
                    gossipHandler = gossipHandler,
                    idleTimeoutSeconds = idleTimeoutSeconds,
                    onDirectPeerContact = onDirectPeerContact
                )
                +DeferredRelayProtocolBinding(relayHandler)
            }
            debug {
                streamPreHandler.addHandler(admission)
            }
        }
        inboundAdmissionControls[host] = admission
        return host
    }

    /**
     * Create a server host together with a fresh [DeferredRelayHandler].
     *
     * Convenience method that calls [createServerHost] and returns both the
     * host and the relay handler for later wiring.
     *
     * @return Pair of (Host, DeferredRelayHandler)
     */
    fun createServerHostWithRelayHandler(
        listenAddresses: List<String> = listOf("/ip4/0.0.0.0/tcp/0"),
        requestHandler: RpcRequestHandler,
        keyPair: PrivKey? = null,
        gossipHandler: GossipHandler? = null,
        idleTimeoutSeconds: Long = RPC_STREAM_IDLE_TIMEOUT_SECONDS
    ): Pair<Host, DeferredRelayHandler> {
        // Created here rather than inside createServerHost so the caller keeps a reference to the
        // same handler the host serves relay traffic through.
        val relayHandler = DeferredRelayHandler()
        val host = createServerHost(
            listenAddresses = listenAddresses,
            requestHandler = requestHandler,
            keyPair = keyPair,
            deferredRelayHandler = relayHandler,
            gossipHandler = gossipHandler,
            idleTimeoutSeconds = idleTimeoutSeconds
        )
        return host to relayHandler
    }

    /**
     * Generate a random Ed25519 key for a fresh libp2p identity.
     */
    internal fun generateRandomEd25519Key(): PrivKey =
        generateKeyPair(KeyType.ED25519, 0, sharedKeyGenSecureRandom).first
}

/** Idle timeout for RPC streams. */
const val RPC_STREAM_IDLE_TIMEOUT_SECONDS: Long = 120

/**
 * libp2p write-buffer water marks for RPC streams.
 * High: when outbound buffer exceeds this, Netty channel becomes unwritable.
 * Low: when outbound buffer drops below this, channel becomes writable again.
 */
val LIBP2P_RPC_WRITE_WATER_MARK = WriteBufferWaterMark(32 * 1024, 64 * 1024)

/** Max wait (ms) for a channel to become writable when backpressure is hit. */
const val WRITE_BACKPRESSURE_WAIT_MS = 200L
/** Poll interval (ms) while waiting for backpressure to clear. */
const val WRITE_BACKPRESSURE_POLL_MS = 5L

/** Longer wait for delivered-writes before dropping (peer not reading). */
const val WRITE_BACKPRESSURE_DELIVERY_WAIT_MS = 5000L

/**
 * Per-connection cap on how many writes may be parked (blocked) on backpressure concurrently.
 * Surplus writes on a saturated connection are dropped immediately instead of each holding a
 * worker thread for up to [WRITE_BACKPRESSURE_WAIT_MS].
 */
val maxConcurrentParkedWritesPerConnection: Int = 16

/** Per-connection budget of parked writers, stored as a channel attribute on the connection. */
private val PARKED_WRITE_BUDGET_ATTR: AttributeKey<Semaphore> = AttributeKey.valueOf("foundation.url.protocol.parkedWriteBudget")

/** Error message used when an RPC write is dropped because the stream/connection stayed unwritable. */
val RPC_WRITE_DROPPED_UNWRITABLE_MESSAGE =
    "RPC write dropped: stream/connection unwritable after 200ms backpressure wait (peer not reading); failing fast instead of leaving the awaiting caller to block its full invocation timeout."

/** The top-level connection channel: walks up the parent chain past multiplexed sub-streams. */
private fun rootConnectionChannel(channel: Channel): Channel {
    var c: Channel = channel
    while (true) {
        // A channel with no parent, or whose parent is the listening socket, is the connection
        // itself; for a plain connection channel this returns its argument unchanged.
        c = c.parent()?.takeIf { it !is ServerChannel } ?: return c
    }
}

/** Get-or-create the parked-writer budget for the connection this stream's channel belongs to. */
private fun parkedWriteBudgetFor(channel: Channel): Semaphore {
    // The budget sits on the root connection rather than the stream, so all streams multiplexed on
    // one connection share the same cap of 16 parked writers.
    val attr = rootConnectionChannel(channel).attr(PARKED_WRITE_BUDGET_ATTR)
    attr.get()?.let { return it }
    val fresh = Semaphore(maxConcurrentParkedWritesPerConnection)
    // Two writers may both see no budget and race here; setIfAbsent keeps the first one stored, so
    // both end up sharing the same Semaphore.
    return attr.setIfAbsent(fresh) ?: fresh
}

/**
 * Configure write-path backpressure on a stream so slow peers don't queue unbounded in Netty.
 * Call from the stream handler and from each outbound stream handler after stream is ready.
 */
fun configureWriteBackpressure(stream: Stream) {
    // Streams with no reachable Netty channel are left unconfigured.
    val channel = streamAsChannel(stream) ?: return
    try {
        channel.config().setWriteBufferWaterMark(LIBP2P_RPC_WRITE_WATER_MARK)
    } catch (_: UnsupportedOperationException) {
        // Config not supported for this channel type.
    } catch (_: ClassCastException) {
        // config() not available on this Channel implementation.
    }
}

/**
 * Resolve the stream to a Netty Channel. libp2p Stream may expose the channel via getNettyChannel() or nettyChannel().
 * Returns null if not available.
 */
fun streamAsChannel(stream: Stream): Channel? {
    if (stream is Channel) return stream
    return try {
        // Looked up by reflection because Stream has no such accessor here; any failure, including
        // the invoke throwing, yields null.
        stream.javaClass.methods.firstOrNull { (it.name == "getNettyChannel" || it.name == "nettyChannel") && it.parameterCount == 0 }
            ?.invoke(stream) as? Channel
    } catch (_: Throwable) {
        null
    }
}

/**
 * Whether a write from this channel will actually reach the wire.
 *
 * `Channel.isWritable()` alone is not enough: a stream is a logical sub-channel multiplexed over a
 * shared connection, and both a single stream and the shared connection can hit their writability
 * watermarks independently. So walk the parent chain and require every channel to be writable.
 */
fun effectiveIsWritable(channel: Channel): Boolean {
    var c: Channel? = channel
    while (c != null) {
        if (!c.isWritable) return false
        c = c.parent()
    }
    return true
}

/**
 * Write a length-prefixed frame to [channel] with backpressure.
 * If the channel or its connection isn't writable, briefly wait for it;
 * if it still isn't writable, DROP the message.
 * Drop is intentional — it keeps pending writes bounded.
 *
 * @param channel the stream (or connection) channel to write on
 * @param buf release ONLY when the write definitely was NOT performed (dropped/won't flush); when
 *            writeAndFlush is called, ownership transfers to Netty and the framework releases it.
 * @param maxWaitMs how long to wait for writability before dropping
 * @return true if the message was written, false if dropped
 */
@JvmOverloads
fun writeFramedBufferWithBackpressure(channel: Channel, buf: ByteBuf, maxWaitMs: Long = WRITE_BACKPRESSURE_WAIT_MS): Boolean {
    // A closed channel will never drain, so release and drop at once; Netty would otherwise fail
    // the write and the caller could not tell it was dropped.
    if (!channel.isOpen) {
        buf.release()
        return false
    }
    if (effectiveIsWritable(channel)) {
        channel.writeAndFlush(buf)
        return true
    }
    // Never block the Netty event loop waiting for writability — it can't drain itself, so drop
    // without sleeping. Logged only when debug logging is on.
    if (channel.eventLoop().inEventLoop()) {
        val sz = buf.readableBytes()
        buf.release()
        if (urlProtocolDebugLogging) {
            System.err.println("[RPC] Dropping ${sz}B outbound: channel (or its connection) unwritable on event-loop thread (cannot block the loop)")
        }
        return false
    }
    // Bound how many workers may park on this one connection at a time. If the budget is spent, this
    // connection is stalled (sustained backpressure) — drop immediately rather than hold another worker
    // for the full backpressure window. Permit returned in finally.
    val budget = parkedWriteBudgetFor(channel)
    if (!budget.tryAcquire()) {
        val sz = buf.readableBytes()
        buf.release()
        if (urlProtocolDebugLogging) {
            System.err.println("[RPC] Dropping ${sz}B outbound: $maxConcurrentParkedWritesPerConnection writes already parked on this stalled connection (sustained backpressure); dropping to stay bounded")
        }
        return false
    }
    try {
        val deadline = System.currentTimeMillis() + maxWaitMs
        // Loop ends on whichever comes first: the channel and every parent become writable, the
        // channel closes, or the deadline passes. With the 5ms poll and the 200ms default that is
        // about 40 checks at most.
        while (!effectiveIsWritable(channel) && channel.isOpen && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(WRITE_BACKPRESSURE_POLL_MS)
            } catch (_: InterruptedException) {
                // Restore the interrupt flag so the caller still sees it; the buffer was not
                // handed to Netty, so it must be released here.
                Thread.currentThread().interrupt()
                buf.release()
                return false
            }
        }
        // Checked again after the loop because it may have ended on the deadline or on close
        // rather than on writability.
        if (effectiveIsWritable(channel) && channel.isOpen) {
            channel.writeAndFlush(buf)
            return true
        }
        val sz = buf.readableBytes()
        buf.release()
        if (urlProtocolDebugLogging) {
            System.err.println("[RPC] Dropping ${sz}B outbound: channel (or its connection) unwritable after ${maxWaitMs}ms backpressure wait")
        }
        return false
    } finally {
        // Runs on every exit of the try, including the interrupt path and a write, so each permit
        // taken by tryAcquire is returned once.
        budget.release()
    }
}

/** Convenience: resolve stream to channel and apply backpressure. Falls back to plain writeAndFlush. */
@JvmOverloads
fun writeFramedBufferWithBackpressure(stream: Stream, buf: ByteBuf, maxWaitMs: Long = WRITE_BACKPRESSURE_WAIT_MS): Boolean {
    val channel = streamAsChannel(stream)
    if (channel != null) return writeFramedBufferWithBackpressure(channel, buf, maxWaitMs)
    // No channel could be resolved, so backpressure cannot be checked; the write is always
    // reported as delivered.
    stream.writeAndFlush(buf)
    return true
}

/**
 * Server-side: write a length-prefixed RPC message JSON to the stream and flush.
 * Uses backpressure when the stream exposes a Netty channel; drops on slow peer.
 */
fun writeRpcMessage(stream: Stream, json: JSONObject) {
    writeRpcMessageReturningDelivered(stream, json)
}

/**
 * Same as [writeRpcMessage] but returns whether the bytes were actually flushed to the channel,
 * so the caller can skip bookkeeping when the frame was dropped.
 */
fun writeRpcMessageReturningDelivered(stream: Stream, json: JSONObject): Boolean {
    val bytes = json.toString().toByteArray(StandardCharsets.UTF_8)
    // Frame is a 4-byte big-endian length followed by the UTF-8 JSON, e.g. a 10-byte body gives a
    // 14-byte buffer starting 00 00 00 0A.
    val buf = Unpooled.buffer(4 + bytes.size)
    buf.writeInt(bytes.size)
    buf.writeBytes(bytes)
    // Uses the 5000ms delivery wait instead of the 200ms default, so a caller that needs delivery
    // waits longer before the frame is dropped.
    return writeFramedBufferWithBackpressure(stream, buf, WRITE_BACKPRESSURE_DELIVERY_WAIT_MS)
}

/**
 * Server-side: write a length-prefixed bytecode stream response with backpressure.
 */
fun writeStreamingBytecodeMessage(stream: Stream, response: StreamingBytecodeResponse) {
    writeStreamingBytecodeMessageReturningDelivered(stream, response)
}

/**
 * Same as [writeStreamingBytecodeMessage] but returns whether the bytes were flushed to the channel.
 */
fun writeStreamingBytecodeMessageReturningDelivered(stream: Stream, response: StreamingBytecodeResponse): Boolean {
    val bodyLen = streamingBytecodeBodyLength(response)
    val totalLen = 4L + bodyLen
    // The size is known ahead, so the buffer is allocated once at the full frame length. toInt()
    // truncates if the body is over Int.MAX_VALUE - 4 bytes.
    val buf = Unpooled.buffer(totalLen.toInt())
    var framedInBuf = false
    try {
        val out = object : OutputStream() {
            override fun write(b: Int) { buf.writeByte(b) }
            override fun write(b: ByteArray, off: Int, len: Int) { buf.writeBytes(b, off, len) }
            override fun flush() {}
        }
        writeStreamingBytecodeResponse(out, response)
        // Set only after the body is fully serialised; if writeStreamingBytecodeResponse throws,
        // finally releases the partly filled buffer. Once set, the buffer belongs to the write
        // call, which releases it or hands it to Netty.
        framedInBuf = true
        return writeFramedBufferWithBackpressure(stream, buf, WRITE_BACKPRESSURE_DELIVERY_WAIT_MS)
    } finally {
        if (!framedInBuf) buf.release()
    }
}

private val sharedKeyGenSecureRandom: SecureRandom by lazy {
    // Drawing one byte up front forces seeding when the value is first created rather than on
    // first real use.
    SecureRandom().apply { nextBytes(ByteArray(1)) }
}

/** Bounded dispatcher for inbound RPC requests. */
internal val rpcRequestDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(64)

/** Bounded dispatcher for peer-exchange requests. Same limit as [rpcRequestDispatcher]. */
internal val peerExchangeRequestDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(64)

/** Scope for gossip follow-up work, running on [rpcRequestDispatcher]. */
internal val gossipFollowUpScope = CoroutineScope(rpcRequestDispatcher + SupervisorJob())

/** Global monotonic id for server-side connections. */
private val serverConnectionIdCounter = AtomicLong(0L)

internal val closeListenerDispatcher: ExecutorService = run {
    val threadCount = 4
    val counter = AtomicLong(0L)
    // Core and max are both 4 and the queue is unbounded, so extra close-listener tasks queue
    // rather than spawn threads or get rejected.
    val executor = ThreadPoolExecutor(
        threadCount,
        threadCount,
        60L,
        TimeUnit.SECONDS,
        LinkedBlockingQueue(),
    )
    executor.threadFactory = ThreadFactory { r ->
        Thread(r, "url-conn-close-listener-${counter.incrementAndGet()}").apply { isDaemon = true }
    }
    // Lets all four threads exit after 60s idle; as daemon threads they also never keep the JVM
    // alive.
    executor.allowCoreThreadTimeOut(true)
    executor
}

/** Next server-side connection id. */
internal fun nextServerConnectionId(): Long = serverConnectionIdCounter.incrementAndGet()

/**
 * Synchronously probe the remote peer for its observed address using the IdentifyProtocol.
 */
internal fun queryObservedAddress(
    host: Host,
    remotePeerId: String,
    remoteMultiaddr: Multiaddr? = null,
): String? {
    return try {
        val peerId = PeerId.fromBase58(remotePeerId)
        // Falls back to the address of any open connection whose remote id matches; with no such
        // connection, returns null without opening a stream.
        val targetAddr = remoteMultiaddr
            ?: host.network.connections
                .find { conn -> conn.secureSession().remoteId.toBase58() == remotePeerId }
                ?.remoteAddress()
            ?: return null

        val identifyFuture = host.newStream<IdentifyController>(listOf("/ipfs/id/1.0.0"), peerId, targetAddr)
        // Each step waits at most 10s, so one probe can block its thread for about 20s before the
        // timeout exception is caught and null is returned.
        val controller = identifyFuture.controller.get(10, TimeUnit.SECONDS)
        val identifyMsg = controller.id().get(10, TimeUnit.SECONDS)
        val observedAddrBytes = identifyMsg.observedAddr
        // The peer may leave the observed address unset; that is treated as no answer rather than
        // as an error.
        if (observedAddrBytes == null || observedAddrBytes.isEmpty) return null
        val observedAddr = Multiaddr.deserialize(observedAddrBytes.toByteArray())
        val observedAddrStr = observedAddr.toString()
        PublicAddressDiscovery.recordObservedAddress(observedAddrStr)
        if (urlProtocolDebugLogging) println("[IDENTIFY] Peer $remotePeerId observes us as: $observedAddrStr")
        observedAddrStr
    } catch (e: Exception) {
        if (urlProtocolDebugLogging) println("[IDENTIFY] Failed to query observed address from $remotePeerId: ${e.message}")
        null
    }
}

/**
 * Fire-and-forget async wrapper around [queryObservedAddress].
 */
fun queryAndRecordObservedAddress(host: Host, remotePeerId: String, remoteMultiaddr: Multiaddr) {
    // Runs on its own daemon thread because queryObservedAddress blocks; failures are swallowed
    // and the result is discarded.
    thread(isDaemon = true, name = "identify-query-$remotePeerId") {
        try { queryObservedAddress(host, remotePeerId, remoteMultiaddr) } catch (_: Exception) {}
    }
}
