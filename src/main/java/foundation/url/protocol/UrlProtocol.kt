package foundation.url.protocol

import community.kotlin.clocks.simple.Clock
import community.kotlin.clocks.simple.SystemClock

import foundation.url.protocol.sandbox.BytecodeResponse

import io.libp2p.core.Host
import io.libp2p.core.PeerId
import io.libp2p.core.StreamPromise
import io.libp2p.core.multiformats.Multiaddr

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

import kotlin.reflect.KClass

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * URL Protocol implementation using libp2p for peer-to-peer RPC communication.
 *
 * This is the high-level API for the url:// protocol. It provides:
 * - Stream opening via url:// URLs
 * - Persistent peer storage (optional)
 * - Bootstrap peer management
 * - Name-resolution based authorization of service endpoints
 *
 * Example usage:
 * ```
 * // Basic usage - no persistence (in-memory only)
 * val protocol = UrlProtocol()
 *
 * // With persistent peer storage (survives restarts)
 * val protocol = UrlProtocol("/data/url-protocol/peers".toPath())
 *
 * // With bootstrap peers and persistence
 * val protocol = UrlProtocol(
 *     bootstrapPeers,
 *     peersDirectory = "/data/url-protocol/peers".toPath()
 * )
 *
 * // With relay features enabled
 * val protocol = UrlProtocol(
 *     relayConfig = RelayConfig(enableRelay = true)
 * )
 *
 * // Open a stream to an RPC service
 * val stream = protocol.openStream("url://example-service/rpc")
 * ```
 */
class UrlProtocol(
    /**
     * The peer registry managing discovered peers.
     * Can be in-memory only or persistent based on constructor parameters.
     */
    peerRegistry: PeerRegistry,

    /**
     * Configuration for relay features.
     * Enables relay discovery, reservations, and gossip-based relay announcements.
     */
    private val relayConfig: RelayConfig = RelayConfig(),

    /**
     * Configuration for LAN peer discovery (mDNS).
     * When enabled, discovers peers on the local network without internet.
     */
    private val lanDiscoveryConfig: LanDiscoveryConfig = LanDiscoveryConfig(),

    /**
     * Clock handed to LAN peer discovery.
     */
    private val clock: Clock = SystemClock(),

    /**
     * Name resolution state that decides which peers may serve a given name.
     */
    private val nameResolutionConfig: NameResolutionConfig = NameResolutionConfig()
) : AutoCloseable, GossipHandler {

    /**
     * In-memory peer registry.
     */
    constructor(
        relayConfig: RelayConfig = RelayConfig(),
        lanDiscoveryConfig: LanDiscoveryConfig = LanDiscoveryConfig(),
        clock: Clock = SystemClock(),
        nameResolutionConfig: NameResolutionConfig = NameResolutionConfig()
    ) : this(PeerRegistry.inMemory(), relayConfig, lanDiscoveryConfig, clock, nameResolutionConfig)

    constructor(nameResolutionConfig: NameResolutionConfig) :
        this(RelayConfig(), LanDiscoveryConfig(), SystemClock(), nameResolutionConfig)

    constructor(relayConfig: RelayConfig, nameResolutionConfig: NameResolutionConfig) :
        this(relayConfig, LanDiscoveryConfig(), SystemClock(), nameResolutionConfig)

    /**
     * In-memory peer registry seeded with the given bootstrap peers.
     */
    constructor(
        bootstrapPeers: List<BootstrapPeer>,
        relayConfig: RelayConfig = RelayConfig(),
        lanDiscoveryConfig: LanDiscoveryConfig = LanDiscoveryConfig(),
        clock: Clock = SystemClock(),
        nameResolutionConfig: NameResolutionConfig = NameResolutionConfig()
    ) : this(PeerRegistry.withBootstrapPeers(bootstrapPeers), relayConfig, lanDiscoveryConfig, clock, nameResolutionConfig)

    constructor(bootstrapPeers: List<BootstrapPeer>, nameResolutionConfig: NameResolutionConfig) :
        this(bootstrapPeers, RelayConfig(), LanDiscoveryConfig(), SystemClock(), nameResolutionConfig)

    constructor(bootstrapPeers: List<BootstrapPeer>, relayConfig: RelayConfig, nameResolutionConfig: NameResolutionConfig) :
        this(bootstrapPeers, relayConfig, LanDiscoveryConfig(), SystemClock(), nameResolutionConfig)

    /**
     * Peer registry persisted in [peersDirectory]; TLD descriptors are persisted there as well.
     */
    constructor(
        peersDirectory: Path,
        filesystem: FileSystem = FileSystem.SYSTEM,
        relayConfig: RelayConfig = RelayConfig(),
        lanDiscoveryConfig: LanDiscoveryConfig = LanDiscoveryConfig(),
        clock: Clock = SystemClock(),
        nameResolutionConfig: NameResolutionConfig = NameResolutionConfig()
    ) : this(PeerRegistry.withPersistence(peersDirectory, filesystem), relayConfig, lanDiscoveryConfig, clock, nameResolutionConfig) {
        // TLD descriptors are persisted in the same directory as the peers, so savePeers writes
        // both there.
        nameResolutionConfig.resolver.attachTldPersistence(filesystem, peersDirectory)
    }

    constructor(
        peersDirectory: String,
        relayConfig: RelayConfig = RelayConfig(),
        lanDiscoveryConfig: LanDiscoveryConfig = LanDiscoveryConfig(),
        clock: Clock = SystemClock(),
        nameResolutionConfig: NameResolutionConfig = NameResolutionConfig()
    ) : this(peersDirectory.toPath(), FileSystem.SYSTEM, relayConfig, lanDiscoveryConfig, clock, nameResolutionConfig)

    constructor(peersDirectory: String, nameResolutionConfig: NameResolutionConfig) :
        this(peersDirectory.toPath(), FileSystem.SYSTEM, RelayConfig(), LanDiscoveryConfig(), SystemClock(), nameResolutionConfig)

    constructor(peersDirectory: String, relayConfig: RelayConfig, nameResolutionConfig: NameResolutionConfig) :
        this(peersDirectory.toPath(), FileSystem.SYSTEM, relayConfig, LanDiscoveryConfig(), SystemClock(), nameResolutionConfig)

    /**
     * Persistent peer registry in [peersDirectory], seeded with the given bootstrap peers.
     */
    constructor(
        bootstrapPeers: List<BootstrapPeer>,
        peersDirectory: Path,
        filesystem: FileSystem = FileSystem.SYSTEM,
        relayConfig: RelayConfig = RelayConfig(),
        lanDiscoveryConfig: LanDiscoveryConfig = LanDiscoveryConfig(),
        clock: Clock = SystemClock(),
        nameResolutionConfig: NameResolutionConfig = NameResolutionConfig()
    ) : this(PeerRegistry(filesystem, peersDirectory), relayConfig, lanDiscoveryConfig, clock, nameResolutionConfig) {
        // Bootstrap peers are added after persistence is attached, so they are written together
        // with previously stored peers.
        nameResolutionConfig.resolver.attachTldPersistence(filesystem, peersDirectory)
        for (peer in bootstrapPeers) {
            // This goes through _peerRegistry because the constructor parameter of the primary
            // constructor is not in scope in this secondary constructor body.
            _peerRegistry.addPeer(peer)
        }
    }

    constructor(peerRegistry: PeerRegistry, nameResolutionConfig: NameResolutionConfig) :
        this(peerRegistry, RelayConfig(), LanDiscoveryConfig(), SystemClock(), nameResolutionConfig)

    constructor(peerRegistry: PeerRegistry, relayConfig: RelayConfig, nameResolutionConfig: NameResolutionConfig) :
        this(peerRegistry, relayConfig, LanDiscoveryConfig(), SystemClock(), nameResolutionConfig)

    companion object {
        private const val URL_SCHEME = "url://"

        // Pattern for localhost.tcp:PORT/ URLs (port binding shortcut)
        private val LOCALHOST_TCP_PATTERN = Pattern.compile("localhost\\.tcp:(\\d+)")

        // ═══════════════════════════════════════════════════════════════════════════
        // Default Bootstrap Seeds
        // ═══════════════════════════════════════════════════════════════════════════

        /**
         * Fixed seed string for generating a consistent wasmserver bootstrap peer ID.
         * Using a const ensures the peer ID is stable across restarts and JS/JVM platforms.
         */
        const val WASMSERVER_BOOTSTRAP_SEED = "urlprotocol-wasmserver-bootstrap-1"

        /**
         * Default port for wasmserver bootstrap peer.
         */
        const val DEFAULT_BOOTSTRAP_PORT = 35000

        /**
         * IP address of the wasmserver.
         */
        const val WASMSERVER_IP = "203.0.113.10"

        /**
         * Fixed seed string for generating a consistent FabricDaemon bootstrap peer ID.
         * This daemon hosts hardware.control.fabric.daemon for device scanning/control.
         */
        const val HARDWARE_FABRIC_BOOTSTRAP_SEED = "fabric-daemon-d1f29489-5df4-4ec2-9197-77e0981db7dd"

        /**
         * Default port for FabricDaemon bootstrap peer.
         */
        const val HARDWARE_FABRIC_BOOTSTRAP_PORT = 44605

        /**
         * Generate a deterministic peer ID from a seed string.
         * Uses key generation with the seed to produce consistent peer IDs.
         *
         * @param seed The seed string
         * @return The base58-encoded peer ID
         */
        fun peerIdFromSeed(seed: String): String {
            // The same seed always yields the same key and therefore the same peer ID, which is
            // what lets the bootstrap peers' IDs be hard-coded by seed.
            val privKey = Libp2pHostFactory.generateKeyFromSeed(seed)
            return PeerId.fromPubKey(privKey.publicKey()).toBase58()
        }

        /**
         * Create a BootstrapPeer for the wasmserver.
         * The peer ID is derived from a fixed seed, so it's the same across all platforms.
         *
         * @param port Port number (default: 35000)
         * @return BootstrapPeer with consistent peer ID
         */
        fun createWasmserverBootstrapPeer(
            port: Int = DEFAULT_BOOTSTRAP_PORT
        ): BootstrapPeer {
            val peerId = peerIdFromSeed(WASMSERVER_BOOTSTRAP_SEED)
            val multiaddr = "/ip4/$WASMSERVER_IP/tcp/$port/p2p/$peerId"
            return Libp2pPeer.remote(
                peerId = peerId,
                multiaddresses = listOf(multiaddr),
                advertisedServices = emptyList(),
                lastSeenTimestamp = System.currentTimeMillis()
            )
        }

        /**
         * Create a BootstrapPeer for the FabricDaemon.
         * The peer ID is derived from a fixed seed, so it's consistent across restarts.
         *
         * This daemon hosts hardware.control.fabric.daemon for device scanning/control.
         *
         * @param port Port number (default: 44605)
         * @return BootstrapPeer with consistent peer ID
         */
        fun createHardwareFabricBootstrapPeer(
            port: Int = HARDWARE_FABRIC_BOOTSTRAP_PORT
        ): BootstrapPeer {
            val peerId = peerIdFromSeed(HARDWARE_FABRIC_BOOTSTRAP_SEED)
            // The fabric daemon peer is dialed at the same IP as the wasmserver, differing only in
            // port and peer ID.
            val multiaddr = "/ip4/$WASMSERVER_IP/tcp/$port/p2p/$peerId"
            return Libp2pPeer.remote(
                peerId = peerId,
                multiaddresses = listOf(multiaddr),
                advertisedServices = listOf("hardware.control.fabric.daemon"),
                lastSeenTimestamp = System.currentTimeMillis()
            )
        }

        /**
         * Default bootstrap peers for known infrastructure hosts.
         * These are always available as bootstrap hints for peer discovery.
         */
        val DEFAULT_BOOTSTRAP_PEERS: List<BootstrapPeer> by lazy {
            // Only the wasmserver peer is included here, while bootstrapPeerIds below also lists
            // the fabric daemon's ID.
            listOf(
                createWasmserverBootstrapPeer()
            )
        }

        /**
         * Get the set of default bootstrap peer IDs.
         */
        val bootstrapPeerIds: Set<String>
            get() = setOf(
                peerIdFromSeed(WASMSERVER_BOOTSTRAP_SEED),
                peerIdFromSeed(HARDWARE_FABRIC_BOOTSTRAP_SEED)
            )

        /**
         * Create a UrlProtocol with default bootstrap peers pre-loaded.
         *
         * @param relayConfig Configuration for relay features
         * @return UrlProtocol with bootstrap peers configured (in-memory, no persistence)
         */
        fun withDefaultBootstrapPeers(
            relayConfig: RelayConfig = RelayConfig()
        ): UrlProtocol {
            return UrlProtocol(
                bootstrapPeers = DEFAULT_BOOTSTRAP_PEERS,
                relayConfig = relayConfig
            )
        }

        /**
         * Create a UrlProtocol with default bootstrap peers and persistence enabled.
         *
         * @param peersDirectory Directory for persisting learned peers
         * @param filesystem Filesystem implementation (defaults to FileSystem.SYSTEM)
         * @param relayConfig Configuration for relay features
         * @return UrlProtocol with bootstrap peers and persistence configured
         */
        fun withDefaultBootstrapPeersAndPersistence(
            peersDirectory: Path,
            filesystem: FileSystem = FileSystem.SYSTEM,
            relayConfig: RelayConfig = RelayConfig()
        ): UrlProtocol {
            return UrlProtocol(
                bootstrapPeers = DEFAULT_BOOTSTRAP_PEERS,
                peersDirectory = peersDirectory,
                filesystem = filesystem,
                relayConfig = relayConfig
            )
        }

        fun isLocalhostTcpDomain(domain: String): Boolean {
            return LOCALHOST_TCP_PATTERN.matcher(domain).matches()
        }

        /**
         * Extract port from localhost.tcp:PORT domain.
         * @return Port number, or null if not a localhost.tcp domain
         */
        fun extractLocalhostTcpPort(domain: String): Int? {
            val matcher = LOCALHOST_TCP_PATTERN.matcher(domain)
            return if (matcher.matches()) {
                matcher.group(1).toIntOrNull()
            } else {
                null
            }
        }

        /**
         * Environment variable to override binding domain.
         *
         * When set, bindWithEnvOverride() uses this value instead of the URL domain in code.
         * This allows the same code to run as:
         * - Server: `URL_BIND_DOMAIN=wasmhost-xxx` → advertises as remote peer
         * - Client: (not set) → connects to peer from peer list
         */
        const val ENV_BIND_DOMAIN = "URL_BIND_DOMAIN"

        /**
         * Get the effective domain for binding.
         */
        fun getBindDomain(defaultDomain: String): String {
            // An empty but set URL_BIND_DOMAIN is returned as is rather than falling back to the
            // default.
            return System.getenv(ENV_BIND_DOMAIN) ?: defaultDomain
        }
    }

    private val _peerRegistry: PeerRegistry = peerRegistry

    /**
     * Public accessor for the peer registry.
     */
    val peerRegistry: PeerRegistry get() = _peerRegistry

    private var localHost: Host? = null
    private val activeStreams = ConcurrentHashMap<String, RpcStream>()

    // Relay components
    private var relayService: RelayService? = null
    private var relayDiscovery: RelayDiscovery? = null
    private var lanPeerDiscovery: LanPeerDiscovery? = null
    private val relayStarted = AtomicBoolean(false)
    private val deferredRelayHandler = DeferredRelayHandler()

    // Per-service locks to prevent duplicate stream creation
    private val streamCreationLocks = ConcurrentHashMap<String, Any>()

    // ===== Stream Management =====

    /**
     * Open a stream to a URL.
     *
     * The URL format is: url://{serviceIdentifier}/resource?param=value
     * Examples:
     * - url://wasmhost-abc123/rpc
     * - url://localhost.tcp:35000/
     *
     * @param url URL to connect to
     * @param headers Headers passed to the opened stream
     * @return RpcStream for JSON-RPC communication
     */
    fun openStream(url: String, headers: Map<String, String> = emptyMap()): RpcStream {
        val parsed = parseUrl(url)
        val serviceId = parsed.serviceIdentifier

        // Check for special localhost.tcp:PORT notation (for local development)
        val tcpPortMatcher = LOCALHOST_TCP_PATTERN.matcher(serviceId)
        // localhost.tcp:PORT bypasses peer lookup, name resolution and ServiceRegistry
        // authorization and goes straight to a TCP socket on localhost.
        if (tcpPortMatcher.matches()) {
            val portStr = tcpPortMatcher.group(1)!!
            val port = portStr.toIntOrNull()
                ?: throw UrlProtocolException("Invalid localhost.tcp port in URL '$url': '$portStr' is not a valid port number (must be an integer that fits in a 32-bit signed int).")
            return connectViaTcp("localhost", port, serviceId)
        }

        // Find a router that advertises this service
        val router = findAuthorizedRouterForService(serviceId, failOnRejected = true)
            ?: throw UrlProtocolException(
                "No peer found for service '$serviceId'. Known peers: ${_peerRegistry.size}, none advertise this service.")

        // Security: Verify the peer's claimed services are authorized
        // This prevents attackers from announcing services they don't own
        val serviceMetadata = ServiceRegistry.getServiceMetadata(serviceId)
        // Services with no ServiceRegistry metadata skip this second check and rely on name
        // resolution alone.
        if (serviceMetadata != null) {
            if (!serviceMetadata.isAuthorizedPeerId(router.peerId)) {
                throw UrlProtocolException(
                    "Peer '${router.peerId}' claims to serve '$serviceId', but is not authorized. " +
                    "The peer's identity does not match any authorized public keys in the ServiceRegistry.")
            }
        }

        // Connect to the peer
        return connectToPeer(router, serviceId, headers)
    }

    /**
     * Connect to a service via TCP (for localhost.tcp:PORT URLs).
     *
     * This is the high-level UrlProtocol API for TCP-based client connections,
     * suitable for local development, testing, and implementation peers.
     * Use URL format: url://localhost.tcp:PORT/
     *
     * @param host Target host
     * @param port Target port
     * @param serviceId Service identifier
     * @return Connected RPC stream
     */
    private fun connectViaTcp(host: String, port: Int, serviceId: String): RpcStream {
        return try {
            val stream = TcpRpcStream.connect(host, port, serviceId)
            // TCP streams are cached under "host:port" while getOrCreateStream looks up by service
            // identifier, so the two keys differ for the same localhost.tcp service.
            activeStreams["$host:$port"] = stream
            stream
        } catch (e: Exception) {
            throw UrlProtocolException("Failed to connect to $host:$port via TCP: ${e.message}", e)
        }
    }

    /**
     * Find a router peer for a service among the known peers whose endpoint
     * is accepted by the name resolver.
     *
     * @param serviceIdentifier Service identifier
     * @return Router peer if found, null otherwise
     */
    fun findRouterForService(serviceIdentifier: String): BootstrapPeer? =
        findAuthorizedRouterForService(serviceIdentifier, failOnRejected = false)

    /**
     * All peers the active terminal-authority resolver accepts as endpoints for [serviceIdentifier].
     * Use this when multiple endpoint candidates exist and a single [findRouterForService] result
     * is too narrow. Rejected announcements are filtered out of the returned endpoints.
     */
    fun findPeersForService(serviceIdentifier: String): List<BootstrapPeer> {
        val decision = nameResolutionConfig.resolver.resolve(serviceIdentifier)
        return _peerRegistry.findPeersForService(serviceIdentifier)
            .filter { decision.accepts(it.peerId) }
    }

    private fun findAuthorizedRouterForService(
        serviceIdentifier: String,
        failOnRejected: Boolean,
    ): BootstrapPeer? {
        val decision = nameResolutionConfig.resolver.resolve(serviceIdentifier)
        var firstRejectedPeer: BootstrapPeer? = null

        // Routers alone are not trusted to prove name authority. Probe only endpoints accepted by
        // the currently selected terminal-authority resolver.
        _peerRegistry.findPeersForService(serviceIdentifier)
            .sortedByDescending { it.lastSeenTimestamp }
            .forEach { peer ->
                if (!decision.accepts(peer.peerId)) {
                    // Only the first rejected peer in recency order is kept, so the error message
                    // names the most recently seen rejected announcer.
                    if (firstRejectedPeer == null) firstRejectedPeer = peer
                    return@forEach
                }
                // Registry records hold no host, so their own ping() is always false; probe
                // through this node's host instead.
                if (pingDirectSecure(peer, timeoutMs = 2000) != null) {
                    return peer
                }
            }

        // Reached only when no accepted peer answered a ping; an earlier accepted peer that
        // responds returns before this check, so a rejected announcer alone never blocks a
        // reachable authorized one.
        if (failOnRejected && firstRejectedPeer != null &&
            decision.mode == NameDelegationMode.VERIFIED) {
            val rejected = firstRejectedPeer!!
            throw UrlProtocolException(
                "Peer '${rejected.peerId}' claims to serve '$serviceIdentifier', " +
                "but hierarchical name resolution rejected it: verified name '$serviceIdentifier' " +
                "is delegated to peer IDs [${decision.authorizedPeerIds.joinToString(", ")}], " +
                "and the announcing peer was '${rejected.peerId}'. " +
                "A ServiceAnnouncement is only a reachability hint, not proof of ownership.")
        }

        // Fall back to the registry's own router selection
        val bestPeer = _peerRegistry.findRouterForService(serviceIdentifier) ?: return null
        // The registry's own pick is filtered through the same resolver decision, so this fallback
        // can never hand back a peer the resolver rejected.
        if (!decision.accepts(bestPeer.peerId)) {
            // openStream passes failOnRejected = true and gets an explanatory exception;
            // findRouterForService passes false and gets null for the same rejection.
            if (failOnRejected && decision.mode == NameDelegationMode.VERIFIED) {
                throw UrlProtocolException(
                    "Peer '${bestPeer.peerId}' claims to serve '$serviceIdentifier', " +
                    "but hierarchical name resolution rejected it: verified name '$serviceIdentifier' " +
                    "is delegated to peer IDs [${decision.authorizedPeerIds.joinToString(", ")}], " +
                    "and the announcing peer was '${bestPeer.peerId}'. " +
                    "A ServiceAnnouncement is only a reachability hint, not proof of ownership.")
            }
            return null
        }
        return bestPeer
    }

    fun addNameDelegationDescriptor(descriptor: SignedNameDelegationDescriptor): Boolean =
        nameResolutionConfig.resolver.addDelegationDescriptor(descriptor)

    fun hasTldResolver(tld: String): Boolean =
        nameResolutionConfig.resolver.getTldDescriptors().any { it.tld == tld }

    /**
     * Add a bootstrap peer for discovery.
     */
    fun addBootstrapPeer(peer: BootstrapPeer) {
        _peerRegistry.addPeer(peer)
    }

    /**
     * Add multiple bootstrap peers.
     */
    fun addBootstrapPeers(peers: List<BootstrapPeer>) {
        _peerRegistry.addPeers(peers)
    }

    /**
     * Get all known peers.
     */
    fun getKnownPeers(): List<BootstrapPeer> = _peerRegistry.getAllPeers()

    /**
     * Get peer count.
     */
    fun getPeerCount(): Int = _peerRegistry.size

    /**
     * Trigger peer discovery from known bootstrap peers.
     *
     * @param maxPeersPerBootstrap Maximum peers to discover per bootstrap peer
     * @return Number of new peers discovered
     */
    @Deprecated(
        message = "Peer discovery is automatic. Use openStream() which handles discovery internally.",
        level = DeprecationLevel.WARNING
    )
    fun discoverPeers(maxPeersPerBootstrap: Int = 10): Int {
        return _peerRegistry.discoverNewPeers(maxPeersPerBootstrap)
    }

    /**
     * Save current peer registry and TLD descriptors to persistent storage.
     */
    fun savePeers() {
        _peerRegistry.saveAll()
        nameResolutionConfig.resolver.saveTldDescriptors()
    }

    /**
     * Prune peers that have been offline longer than the specified max age.
     *
     * @param maxAge Maximum age in milliseconds since last seen (default: 24 hours)
     * @param pingTimeout Timeout for revalidation ping (default: 5 seconds)
     * @return Number of peers pruned
     */
    fun pruneOfflinePeers(maxAge: Long = 86_400_000, pingTimeout: Long = 5000): Int {
        // Registry records hold no host, so stale peers are revalidated through this node's host.
        return _peerRegistry.pruneOfflinePeers(maxAge, pingTimeout) { peer, timeoutMs -> pingDirectSecure(peer, timeoutMs) != null }
    }

    // ===== Service Binding (TCP only for local development) =====

    /**
     * Bind a local TCP port to a URL domain.
     * This exposes a service on localhost that url protocol callers can discover.
     *
     * **Note:** This only supports localhost.tcp:PORT URLs for local development.
     * For network services, use openStream() to connect to existing peers.
     *
     * @param url URL with localhost.tcp:PORT format
     * @param requestHandler Kotlin lambda to handle RPC requests with EffectPropagator
     * @return ServiceBinding for the TCP listener
     */
    fun bind(
        url: String,
        requestHandler: suspend (Libp2pRpcProtocol.RpcRequest, EffectPropagator) -> Libp2pRpcProtocol.RpcResponse
    ): ServiceBinding {
        val parsed = parseUrl(url)
        val serviceId = parsed.serviceIdentifier

        val port = extractLocalhostTcpPort(serviceId)
        if (port != null) {
            // The port is not range-checked here; a value outside 0..65535 is passed to TcpServer
            // as given.
            val server = TcpServer(port, requestHandler)
            server.start()
            return TcpServiceBinding(server, serviceId)
        }

        // Network service binding not yet implemented
        throw UrlProtocolException("Libp2p service binding is not yet implemented. Use 'url://localhost.tcp:PORT/' for local TCP binding.")
    }

    /**
     * Bind with Streaming Bytecode Serve: automatically includes JAR delivery/streaming in the handler.
     *
     * This wraps the user's handler with automatic implementation delivery:
     * - When client requests `bytecode.get`, serves the JAR in chunks via yields
     * - All other requests pass through to the user's handler
     *
     * The JAR bytes are only kept in the binding layer and never passed to service code.
     *
     * @param url URL with localhost.tcp:PORT format
     * @param requestHandler User's handler for non-bytecode requests
     * @param implementationJar JAR file bytes (only used by binding layer)
     * @param implementationClassName Main class implementing the service interface
     * @return ServiceBinding with streaming handler injected
     */
    fun bind(
        url: String,
        requestHandler: suspend (Libp2pRpcProtocol.RpcRequest, EffectPropagator) -> Libp2pRpcProtocol.RpcResponse,
        implementationJar: ByteArray,
        implementationClassName: String
    ): ServiceBinding {
        val wrappedHandler = wrapWithStreamingBytecodeServe(requestHandler, implementationJar, implementationClassName)
        return bind(url, wrappedHandler)
    }

    /**
     * Bind with environment variable override for domain.
     *
     * If URL_BIND_DOMAIN is set, uses that domain instead of the URL domain.
     * This enables the same code to run as server or client based on environment:
     * - `URL_BIND_DOMAIN=wasmhost-xxx` → binds and advertises as peer
     * - (not set) typically used for connecting, but can still bind
     *
     * @param defaultUrl Default URL (domain overridden by env var if set)
     * @param requestHandler Service request handler
     * @return ServiceBinding for the service
     */
    fun bindWithEnvOverride(
        defaultUrl: String,
        requestHandler: suspend (Libp2pRpcProtocol.RpcRequest, EffectPropagator) -> Libp2pRpcProtocol.RpcResponse
    ): ServiceBinding {
        val parsed = parseUrl(defaultUrl)
        val bindDomain = getBindDomain(parsed.serviceIdentifier)

        // Any resource path from defaultUrl is dropped; only the domain is used to rebuild the
        // URL.
        val actualUrl = "$URL_SCHEME$bindDomain/"
        return bind(actualUrl, requestHandler)
    }

    /**
     * Wrap a handler with Streaming Bytecode Serve.
     *
     * The JAR bytes are only held in this binding layer.
     * - On `bytecode.get` request: streams JAR via rpc.chunk yields
     * - On other requests: passes to user's handler (JAR bytes not exposed)
     */
    private fun wrapWithStreamingBytecodeServe(
        userHandler: suspend (Libp2pRpcProtocol.RpcRequest, EffectPropagator) -> Libp2pRpcProtocol.RpcResponse,
        implementationJar: ByteArray,
        implementationClassName: String
    ): suspend (Libp2pRpcProtocol.RpcRequest, EffectPropagator) -> Libp2pRpcProtocol.RpcResponse {
        return StreamingBytecodeRequestHandler(implementationJar, implementationClassName, userHandler)
    }

    // ===== Internal Methods =====

    /**
     * Connect to a peer and open a stream for a service.
     */
    private fun connectToPeer(
        peer: BootstrapPeer,
        serviceIdentifier: String,
        headers: Map<String, String>
    ): RpcStream {
        val host = getOrCreateHost()

        // Parse peer ID
        val remotePeerId = PeerId.fromBase58(peer.peerId)

        // Try each multiaddress until one works
        val validAddrs = peer.multiaddresses.filter { it.isNotBlank() }
        if (validAddrs.isEmpty()) {
            throw UrlProtocolException("Peer '${peer.peerId}' has no multiaddresses to connect to")
        }

        var lastError: Exception? = null
        for (addrStr in validAddrs) {
            // Skip wildcard addresses (e.g., /ip6/::/, /ip4/0.0.0.0/)
            // These are listen-only addresses that cannot be dialed
            if (addrStr.contains("/ip6/::/") || addrStr.contains("/ip4/0.0.0.0/")) {
                continue
            }

            try {
                val addr = Multiaddr(addrStr)
                val streamFuture = host.newStream<Libp2pRpcController>(listOf(Libp2pRpcProtocol.PROTOCOL_ID), remotePeerId, addr)
                // Each address waits up to 30 seconds for the controller, so a peer with three
                // unreachable addresses can block for roughly 90 seconds.
                val controller = streamFuture.controller.get(30, TimeUnit.SECONDS)!!

                // Create and return the stream
                val stream = Libp2pRpcStream(controller, peer.peerId, serviceIdentifier, headers)
                // Streams opened here are cached by peer ID; getOrCreateStream later overwrites
                // the cache under the service identifier, so one stream can sit under two keys.
                activeStreams[peer.peerId] = stream

                // Track direct connection capability (not relay)
                // If this succeeded with a direct multiaddr (not circuit relay), record it
                if (!addrStr.contains("/p2p-circuit/")) {
                    _peerRegistry.recordDirectReachability(peer.peerId)
                }

                return stream
            } catch (e: Exception) {
                lastError = e
            }
        }

        // lastError stays null when every address was a skipped wildcard, and the message then
        // reads "Last error: null".
        throw UrlProtocolException(
            "Failed to connect to peer '${peer.peerId}': all ${validAddrs.size} multiaddresses failed. " +
            "Last error: ${lastError?.message}", lastError)
    }

    /**
     * Get or create the local libp2p host.
     * If relayConfig.enableRelay is true, creates a host with deferred relay transport.
     */
    private fun getOrCreateHost(): Host {
        // Unsynchronized fast path; the second check inside the lock stops two threads from both
        // building and starting a host.
        localHost?.let { return it }

        synchronized(this) {
            localHost?.let { return it }

            // Create host based on relay configuration
            val host = if (relayConfig.enableRelay) {
                // Create host with deferred relay transport for dynamic relay activation
                Libp2pHostFactory.createHostWithDeferredRelay(
                    listenAddresses = listOf("/ip4/0.0.0.0/tcp/0"),
                    relayHandler = deferredRelayHandler
                )
            } else {
                // Standard host without relay support
                Libp2pHostFactory.createHost(
                    listenAddresses = listOf("/ip4/0.0.0.0/tcp/0"),
                    protocols = listOf(Libp2pRpcProtocol.PROTOCOL_ID)
                )
            }
            // localHost is assigned only after start completes, so a failed or timed-out start
            // leaves no host cached and the next call tries again; that host is stopped.
            try {
                host.start().get(30, TimeUnit.SECONDS)
            } catch (e: Exception) {
                host.stop()
                throw e
            }
            localHost = host

            // Start LAN peer discovery (mDNS) if enabled
            if (lanDiscoveryConfig.enabled) {
                lanPeerDiscovery = LanPeerDiscovery(host, _peerRegistry, lanDiscoveryConfig, clock)
                try {
                    // Asynchronous startup failures are reported from the completion callback,
                    // while exceptions thrown synchronously by start are caught below; both routes
                    // give the same warning and leave host creation successful.
                    lanPeerDiscovery?.start()?.whenComplete { _, error ->
                        if (error != null) {
                            tossLanDiscoveryWarning(
                                "LAN discovery startup failed and will be skipped for this host: ${error.message}",
                                error
                            )
                        }
                    }
                } catch (e: Exception) {
                    tossLanDiscoveryWarning(
                        "LAN discovery startup failed and will be skipped for this host: ${e.message}",
                        e
                    )
                    if (urlProtocolDebugLogging) {
                        println("LAN discovery startup failed and will be skipped for this host: ${e.message}")
                    }
                }
            }

            return host
        }
    }

    /**
     * Create a new UrlProtocol with an identity derived from the given seed.
     * Not implemented here; use UrlResolver.
     */
    fun withKeySeed(seed: String): UrlProtocol {
        TODO("withKeySeed is not yet implemented in UrlProtocol. Use UrlResolver for this functionality.")
    }

    /**
     * Create a new UrlProtocol listening on an additional port.
     * Not implemented here; use UrlResolver.
     */
    fun withListenPort(port: Int): UrlProtocol {
        TODO("withListenPort is not yet implemented in UrlProtocol. Use UrlResolver for this functionality.")
    }

    /**
     * Create a new UrlProtocol that advertises the given name.
     * Not implemented here; use UrlResolver.
     */
    fun withAlias(alias: String): UrlProtocol {
        TODO("withAlias is not yet implemented in UrlProtocol. Use UrlResolver for this functionality.")
    }

    /**
     * Create a new UrlProtocol that joins the network eagerly.
     * Not implemented here; use UrlResolver.
     */
    fun withEagerNetworkJoin(): UrlProtocol {
        TODO("withEagerNetworkJoin is not yet implemented in UrlProtocol. Use UrlResolver for this functionality.")
    }

    /**
     * Open a URL and construct a typed service proxy from the implementation JAR.
     *
     * This is a stub signature for typed connections - not yet implemented.
     *
     * @param url URL to connect to
     * @param type Interface class to implement
     * @return Typed proxy instance
     */
    fun <T : Any> openConnection(url: String, type: KClass<T>): T {
        TODO("openConnection with type is not yet implemented in UrlProtocol. Use UrlResolver for typed connections, or use openStream() for raw RPC communication.")
    }

    /**
     * Open a URL and construct a typed service proxy from the implementation JAR with headers.
     *
     * This is a stub signature for typed connections - not yet implemented.
     *
     * @param url URL to connect to
     * @param type Interface class to implement
     * @param headers Optional headers
     * @return Typed proxy instance
     */
    fun <T : Any> openConnection(url: String, type: KClass<T>, headers: Map<String, String>): T {
        TODO("openConnection with type and headers is not yet implemented in UrlProtocol. Use UrlResolver for typed connections, or use openStream() for raw RPC communication.")
    }

    /**
     * Resolve a URL to a string. Not implemented here; use UrlResolver.
     */
    fun resolveString(url: String): String {
        TODO("resolveString is not yet implemented in UrlProtocol. Use UrlResolver for this functionality, or use openStream() for raw RPC communication.")
    }

    /**
     * Resolve a URL to a string with headers. Not implemented here; use UrlResolver.
     */
    fun resolveString(url: String, headers: Map<String, String>): String {
        TODO("resolveString with headers is not yet implemented in UrlProtocol. Use UrlResolver for this functionality, or use openStream() for raw RPC communication.")
    }

    // ===== Convenience Methods =====

    /**
     * Send an RPC request to a service and get the JSON response.
     *
     * This is a high-level convenience method that:
     * - Creates an RPC request with a new request ID
     * - Sends it to the specified service
     * - Handles retry on stale stream (broken pipe, stream closed)
     * - Returns the result as a Map
     *
     * @param url URL of the service (e.g., "url://comp/jsonrpc")
     * @param method RPC method name (e.g., "comp.getUserInfo")
     * @param params Request parameters
     * @return Result map from the RPC response
     * @throws UrlProtocolException if the request fails after retry
     */
    fun sendServiceRpcRequest(url: String, method: String, params: Map<String, Any>): Map<String, Any> {
        val stream = getOrCreateStream(url)
        val request = Libp2pRpcProtocol.RpcRequest(
            id = Libp2pRpcProtocol.nextRequestId(),
            method = method,
            params = params
        )

        // Try to send, with retry on stale stream error
        val response = try {
            // The same request object, with its original ID, is resent on the retry.
            stream.sendRequest(request)
        } catch (e: Exception) {
            // Stream may be stale - remove from cache and retry with fresh stream
            val parsed = parseUrl(url)
            // The stale stream is removed from the cache and closed; getOrCreateStream then opens
            // a new one under the same key.
            activeStreams.remove(parsed.serviceIdentifier)
            runCatching { stream.close() }

            // Get fresh stream and retry
            val freshStream = getOrCreateStream(url)
            try {
                freshStream.sendRequest(request)
            } catch (retryException: Exception) {
                throw UrlProtocolException("RPC request to '$url' method '$method' failed after reconnection: ${retryException.message}", retryException)
            }
        }

        // Check for Stream closed error in response and retry with fresh stream
        val finalResponse = if (response.error?.code == Libp2pRpcProtocol.ERROR_INTERNAL &&
            response.error?.message?.contains("Stream closed") == true) {
            val parsed = parseUrl(url)
            activeStreams.remove(parsed.serviceIdentifier)
            runCatching { stream.close() }

            val freshStream = getOrCreateStream(url)
            // This retry uses a fresh request ID, unlike the exception path above, and it is not
            // wrapped, so a second failure here propagates as thrown.
            val retryRequest = Libp2pRpcProtocol.RpcRequest(
                id = Libp2pRpcProtocol.nextRequestId(),
                method = method,
                params = params
            )
            freshStream.sendRequest(retryRequest)
        } else {
            response
        }

        // Handle error response
        finalResponse.error?.let { error ->
            throw UrlProtocolException("RPC error from '$url' method '$method': [${error.code}] ${error.message}")
        }

        // Extract result
        val result = finalResponse.result
        // A null result becomes an empty map and a non-map value is wrapped under "result"; for
        // example a result of 42 returns {"result": 42}.
        return when (result) {
            is Map<*, *> -> @Suppress("UNCHECKED_CAST") (result as Map<String, Any>)
            null -> emptyMap()
            else -> mapOf("result" to result)
        }
    }

    /**
     * Get or create an RPC stream for a service URL.
     * Used internally by sendServiceRpcRequest.
     *
     * @param serviceUrl URL of the service
     * @return RpcStream for communication
     */
    private fun getOrCreateStream(serviceUrl: String): RpcStream {
        val parsed = parseUrl(serviceUrl)
        val serviceId = parsed.serviceIdentifier

        // Check if we have an active stream for this service
        val existing = activeStreams[serviceId]
        // The lock-free check serves open streams directly; only a missing or closed stream takes
        // the per-service lock.
        if (existing != null && existing.isOpen) {
            return existing
        }

        // Use per-service lock to prevent duplicate stream creation
        val lock = streamCreationLocks.computeIfAbsent(serviceId) { Object() }

        synchronized(lock) {
            // Double-check after acquiring lock
            val stream = activeStreams[serviceId]
            if (stream != null && stream.isOpen) {
                return stream
            }

            // Clean up stale stream if exists
            stream?.let { stale ->
                activeStreams.remove(serviceId)
                try {
                    stale.close()
                } catch (e: Exception) {
                    // Already dead, ignore
                }
            }

            // Open and cache a new stream
            val newStream = openStream(serviceUrl)
            activeStreams[serviceId] = newStream
            return newStream
        }
    }

    // ===== Bytecode Management =====

    /**
     * Request interface bytecode from a peer for a service.
     * Not implemented here; use UrlResolver.
     *
     * @param peer Peer to request from
     * @param serviceIdentifier Service identifier
     * @param interfaceClassName Optional interface class name (if known)
     */
    fun requestBytecodeFromPeer(
        peer: BootstrapPeer,
        serviceIdentifier: String,
        interfaceClassName: String?
    ): BytecodeResponse {
        TODO("requestBytecodeFromPeer is not yet implemented in UrlProtocol. Use UrlResolver for bytecode fetching.")
    }

    /**
     * Request interface bytecode from a service (any peer advertising it).
     * Not implemented here; use UrlResolver.
     *
     * @param url Service URL
     * @param interfaceClassName Optional interface class name (if known)
     */
    fun requestBytecodeFromService(
        url: String,
        interfaceClassName: String? = null
    ): BytecodeResponse {
        TODO("requestBytecodeFromService is not yet implemented in UrlProtocol. Use UrlResolver for bytecode fetching.")
    }

    /**
     * Teardown goes relay service, LAN discovery, streams, then host, so the components that use
     * the host are stopped before it is.
     */
    override fun close() {
        // Close relay service
        relayService?.let { service ->
            try {
                service.close()
            } catch (e: Exception) {
                // Ignore
            }
        }
        relayService = null
        relayDiscovery = null
        // relayStarted is cleared so a later startRelayService on this instance can run again.
        relayStarted.set(false)

        // Stop LAN peer discovery
        lanPeerDiscovery?.let { discovery ->
            try {
                // Each stop waits at most 5 seconds and all cleanup errors are swallowed so one
                // failure does not prevent the remaining steps.
                discovery.stop().get(5, TimeUnit.SECONDS)
            } catch (e: Exception) {
                // Ignore
            }
        }
        lanPeerDiscovery = null

        // Close all streams
        activeStreams.values.forEach { stream ->
            try {
                stream.close()
            } catch (e: Exception) {
                // Ignore errors during cleanup
            }
        }
        activeStreams.clear()

        // Stop host
        localHost?.let { host ->
            try {
                host.stop().get(5, TimeUnit.SECONDS)
            } catch (e: Exception) {
                // Ignore errors during cleanup
            }
        }
        localHost = null
    }

    // ===== Peer Discovery (GossipHandler implementation) =====

    /**
     * Handle service announcement from a peer.
     * Stores the service in the peer registry for future lookups.
     */
    override fun onServiceAnnouncement(announcement: GossipProtocol.ServiceAnnouncement) {
        // Announcements whose provider the resolver rejects are dropped before touching the
        // registry, so an unauthorized announcer never becomes a candidate for that name.
        val decision = nameResolutionConfig.resolver.resolve(announcement.serviceIdentifier)
        if (!decision.accepts(announcement.providerPeerId)) {
            return
        }
        // Add or update the peer with the advertised service
        val peer = Libp2pPeer.remote(
            peerId = announcement.providerPeerId,
            multiaddresses = announcement.providerMultiaddresses,
            advertisedServices = listOf(announcement.serviceIdentifier)
        )
        _peerRegistry.addPeer(peer)
    }

    /**
     * Handle service withdrawal from a peer.
     * Removes the service from the peer's advertised services.
     * If all services are withdrawn, the peer remains with no advertised services.
     */
    override fun onServiceWithdrawal(withdrawal: GossipProtocol.ServiceWithdrawal) {
        // A withdrawal for a peer the registry does not know is ignored.
        val existingPeer = _peerRegistry.getPeer(withdrawal.providerPeerId) ?: return

        // Remove the withdrawn service from the peer's advertised services
        val updatedServices = existingPeer.advertisedServices.filter {
            it != withdrawal.serviceIdentifier
        }

        // Re-add/update via addPeer
        val updatedPeer = Libp2pPeer.remote(
            peerId = existingPeer.peerId,
            multiaddresses = existingPeer.multiaddresses,
            advertisedServices = updatedServices,
            lastSeenTimestamp = existingPeer.lastSeenTimestamp
        )
        // replaceServices = true, or the default merge would bring the withdrawn service back
        _peerRegistry.addPeer(updatedPeer, replaceServices = true)
    }

    /**
     * Handle service query from a peer.
     * Returns locally known ACTIVE peers advertising the requested service.
     *
     * Security Note: We only return actively-validated peers. We require:
     * 1. At least one successful communication (lastSuccessMs > 0)
     * 2. No failure since the last success
     * 3. Acceptance of the peer by the name resolver
     */
    override fun onServiceQuery(query: GossipProtocol.ServiceQuery): List<ServiceInfo> {
        // Get ACTIVE peers advertising this service
        val observationLog = _peerRegistry.observationLog
        val matchingPeers = _peerRegistry.findPeersForService(query.servicePattern)
            .filter { peer ->
                // Only return fully-verified active peers:
                // 1. Must have successful communication history (lastSuccess > 0)
                // 2. Must not currently be dead (lastFail <= lastSuccess)
                val snapshot = observationLog.getSnapshot(peer.peerId)
                // The resolver is consulted per peer inside the filter, so resolve runs once for
                // each candidate peer on every query.
                snapshot != null &&
                snapshot.lastSuccessMs > 0 &&
                snapshot.lastFailMs <= snapshot.lastSuccessMs &&
                nameResolutionConfig.resolver.resolve(query.servicePattern).accepts(peer.peerId)
            }

        return matchingPeers.map { peer ->
            ServiceInfo(
                serviceUrl = "$URL_SCHEME${query.servicePattern}/",
                serviceIdentifier = query.servicePattern,
                providerPeerId = peer.peerId,
                providerMultiaddresses = peer.multiaddresses
            )
        }.take(query.maxResults)
    }

    /**
     * Handle peer exchange request.
     * Returns confirmed ACTIVE peers for peer discovery.
     *
     * Security Note: We only return actively-validated peers with communication history.
     * Peers whose advertised services are all rejected by the name resolver are left out.
     */
    override fun onPeerExchangeRequest(): List<PeerInfo> {
        // Filter for peers with successful communication history and no recent failures
        val observationLog = _peerRegistry.observationLog
        val activePeers = _peerRegistry.getAllPeers()
            .filter { peer ->
                val snapshot = observationLog.getSnapshot(peer.peerId)
                snapshot != null &&
                snapshot.lastSuccessMs > 0 &&
                snapshot.lastFailMs <= snapshot.lastSuccessMs
            }

        return activePeers.mapNotNull { peer ->
            val authorizedServices = peer.advertisedServices.filter { serviceId ->
                nameResolutionConfig.resolver.resolve(serviceId).accepts(peer.peerId)
            }
            // A peer advertising nothing is still returned; only a peer whose every advertised
            // service is rejected is left out of the exchange.
            if (peer.advertisedServices.isNotEmpty() && authorizedServices.isEmpty()) {
                return@mapNotNull null
            }
            PeerInfo(
                peerId = peer.peerId,
                multiaddresses = peer.multiaddresses,
                advertisedServices = authorizedServices
            )
        }
    }

    /**
     * Handle received peer information from a peer exchange.
     * Only services the name resolver accepts for the peer are kept.
     */
    override fun onPeersReceived(peers: List<PeerInfo>) {
        for (peerInfo in peers) {
            // Rejected services are stripped but the peer itself is still stored, so a received
            // peer with no accepted service stays known with an empty service list.
            val authorizedServices = peerInfo.advertisedServices.filter { serviceId ->
                nameResolutionConfig.resolver.resolve(serviceId).accepts(peerInfo.peerId)
            }
            val peer = Libp2pPeer.remote(
                peerId = peerInfo.peerId,
                multiaddresses = peerInfo.multiaddresses,
                advertisedServices = authorizedServices
            )
            _peerRegistry.addPeer(peer)
        }
    }

    /**
     * Handle peer announcement from a peer.
     */
    override fun onPeerAnnouncement(announcement: GossipProtocol.PeerAnnouncement) {
        // Like peer exchange, only the services fail the resolver check; the announcing peer is
        // registered regardless.
        val authorizedServices = announcement.advertisedServices.filter { serviceId ->
            nameResolutionConfig.resolver.resolve(serviceId).accepts(announcement.peerId)
        }
        val peer = Libp2pPeer.remote(
            peerId = announcement.peerId,
            multiaddresses = announcement.multiaddresses,
            advertisedServices = authorizedServices
        )
        _peerRegistry.addPeer(peer)
    }

    /**
     * Handle a network peer advertising a TLD/SLD name-delegation resolver.
     * The descriptor is handed to the name resolver.
     */
    override fun onTldResolverAnnouncement(announcement: GossipProtocol.TldResolverAnnouncement) {
        nameResolutionConfig.resolver.addTldDescriptor(announcement.descriptor)
    }

    /**
     * Return known TLD/SLD resolver descriptors.
     */
    override fun onTldResolverQuery(): List<GossipProtocol.TldResolverAnnouncement> =
        nameResolutionConfig.resolver.getTldDescriptors().map { GossipProtocol.TldResolverAnnouncement.fromDescriptor(it) }

    /**
     * Handle link-state advertisement for relay routing.
     * Forwarded to the relay service, if one is running.
     */
    override fun onLinkStateAdvertisement(advertisement: LinkStateAdvertisement) {
        relayService?.receiveLinkStateAdvertisement(advertisement)
    }

    /**
     * Handle relay announcement from a peer.
     *
     * When a peer announces itself as a relay, this method:
     * 1. Passes the announcement to RelayDiscovery to evaluate it
     * 2. Also adds the peer to the general peer registry for service routing
     */
    override fun onRelayAnnouncement(announcement: RelayProtocol.RelayAnnouncement) {
        // Pass to relay discovery if enabled
        relayDiscovery?.onRelayAnnouncement(announcement)

        // Also add to peer registry for general discovery
        val relayPeer = Libp2pPeer.remote(
            peerId = announcement.peerId,
            multiaddresses = announcement.multiaddresses,
            advertisedServices = emptyList()
        )
        _peerRegistry.addPeer(relayPeer)
    }

    /**
     * Handle relay withdrawal announcement.
     * Forwarded to relay discovery, if it is running.
     */
    override fun onRelayWithdrawal(withdrawal: RelayProtocol.RelayWithdrawal) {
        relayDiscovery?.onRelayWithdrawal(withdrawal)
    }

    // ===== Relay Service Methods =====

    /**
     * Start the relay service for this node.
     *
     * When enabled, this node accepts relay reservations from other peers
     * and forwards traffic for peers behind NAT.
     */
    fun startRelayService() {
        if (!relayConfig.enableRelay) return
        // getAndSet makes only the first caller proceed; concurrent callers return at once,
        // possibly before relayService is assigned.
        if (relayStarted.getAndSet(true)) return

        val host = getOrCreateHost()

        // Create relay service
        val service = RelayService(
            host = host,
            peerRegistry = _peerRegistry,
            config = relayConfig,
            gossipHandler = this
        )
        service.start()
        relayService = service

        // Wire up deferred relay handler to actual RelayService
        deferredRelayHandler.setRelayService(service)

        // Create relay discovery
        relayDiscovery = RelayDiscovery(
            relayService = service,
            peerRegistry = _peerRegistry,
            config = relayConfig
        )
        val discovery = relayDiscovery!!

        // Set up alternative relay selection
        service.setAlternativeRelaySelector(RelayPeerSelector(service, discovery))

        // Announce ourselves as a relay
        service.announceAsRelay()

        // If we have an upstream relay, also register with it
        val bestUpstream = relayDiscovery?.selectBestRelay()

        if (bestUpstream != null) {
            try {
                // Failure to register with an upstream relay is ignored; the local relay service
                // stays started.
                service.registerWithRelay(bestUpstream.peerId, emptyList(), RelayRequestResponder)
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    /**
     * Get an existing relay service for this node, starting it if needed.
     *
     * @return The relay service, or null if relay is not enabled in config
     */
    fun getRelayService(): RelayService? {
        if (!relayConfig.enableRelay) return null
        if (!relayStarted.get()) {
            // relayStarted is set before the service is assigned, so a concurrent caller can see
            // it set and still get null here.
            startRelayService()
        }
        return relayService
    }

    /**
     * Get an existing relay discovery for this node, starting relay services if needed.
     *
     * @return The relay discovery, or null if relay is not enabled in config
     */
    fun getRelayDiscovery(): RelayDiscovery? {
        if (!relayConfig.enableRelay) return null
        if (!relayStarted.get()) {
            startRelayService()
        }
        return relayDiscovery
    }

    /**
     * Check if a multiaddress is publicly routable (not private/loopback).
     *
     * Filters out:
     * - Loopback: 127.x.x.x, ::1
     * - Private: 10.x.x.x, 172.16-31.x.x, 192.168.x.x (IPv4)
     * - Wildcards: 0.0.0.0, ::
     *
     * Allows:
     * - Public IPv4 and IPv6
     * - DNS/DNSADDR addresses
     */
    private fun isPubliclyRoutable(addrStr: String): Boolean {
        // Loopback
        if (addrStr.contains("/ip4/127.") ||
            addrStr.contains("/ip4/0.0.0.0") ||
            addrStr.contains("/ip6/::1") ||
            addrStr.contains("/ip6/::/")) {
            return false
        }

        // Private IPv4 ranges (RFC 1918)
        if (addrStr.contains("/ip4/10.") ||
            addrStr.contains("/ip4/192.168.")) {
            return false
        }

        // 172.16.0.0 - 172.31.255.255
        val ip4Match = Regex("""/ip4/(172\.(\d+)\.)""").find(addrStr)
        if (ip4Match != null) {
            // A second octet that fails to parse counts as 0 and is treated as routable; for
            // example 172.20.x.x is private and 172.32.x.x is not.
            val secondOctet = ip4Match.groupValues[2].toIntOrNull() ?: 0
            if (secondOctet in 16..31) {
                return false
            }
        }

        // DNS addresses are maybe routable - accept them
        if (addrStr.contains("/dns") || addrStr.contains("/dnsaddr")) {
            return true
        }

        // If we got here with a standard IP format, accept it
        return addrStr.contains("/ip4/") || addrStr.contains("/ip6/")
    }

    /**
     * Parse a url:// URL into its service identifier and resource path.
     */
    private fun parseUrl(url: String): ParsedUrl {
        if (!url.startsWith(URL_SCHEME)) {
            throw UrlProtocolException(
                "Invalid URL scheme: URL must start with 'url://', but got '${url.substringBefore("://")}://' in URL: $url")
        }
        val withoutScheme = url.removePrefix(URL_SCHEME)
        val parts = withoutScheme.split("/").filter { it.isNotBlank() }
        if (parts.isEmpty()) {
            throw UrlProtocolException("Invalid URL format: URL must contain a service identifier after the scheme, but got: $url")
        }
        // Query and fragment are not part of the service identifier
        val serviceIdentifier = parts[0].substringBefore("?").substringBefore("#")
        if (serviceIdentifier.isBlank()) {
            throw UrlProtocolException("Invalid URL format: URL must contain a service identifier after the scheme, but got: $url")
        }
        val resourcePath = if (parts.size > 1) parts.subList(1, parts.size).joinToString("/") else ""
        return ParsedUrl(serviceIdentifier, resourcePath)
    }

    // ===== Network Join for url:// Resolution =====

    /**
     * Get the peer ID of this node.
     * Not implemented here; use UrlResolver.
     */
    fun getPeerId(): String {
        TODO("getPeerId is not yet implemented in UrlProtocol. Use UrlResolver for this functionality.")
    }

    /**
     * All services registered by this node via [registerLocalService] or
     * [registerGlobalService]. Not implemented here; use UrlResolver.
     */
    fun getRegisteredServices(): List<ServiceRegistration> {
        TODO("getRegisteredServices is not yet implemented in UrlProtocol. Use UrlResolver for service registration.")
    }

    /**
     * All services this node has discovered through gossip.
     * Not implemented here; use UrlResolver.
     */
    fun getDiscoveredServices(): List<ServiceInfo> {
        TODO("getDiscoveredServices is not yet implemented in UrlProtocol. Use UrlResolver for service discovery.")
    }

    /**
     * Query services matching a wildcard pattern.
     * Not implemented here; use UrlResolver.
     *
     * @param pattern Wildcard pattern (e.g. `*.host`, `fabric.#`)
     */
    fun queryServices(pattern: String): List<ServiceInfo> {
        TODO("queryServices is not yet implemented in UrlProtocol. Use UrlResolver for service discovery.")
    }

    /**
     * Register a service on this node and advertise it to the network.
     * Not implemented here; use UrlResolver.
     */
    fun registerLocalService(
        serviceUrl: String,
        handler: ServiceHandler,
        config: ServiceRegistrationConfig = ServiceRegistrationConfig(),
    ): ServiceRegistration {
        TODO("registerLocalService is not yet implemented in UrlProtocol. Use UrlResolver for service registration.")
    }

    /**
     * Register a globally-visible service on this node.
     * Not implemented here; use UrlResolver.
     */
    fun registerGlobalService(
        serviceUrl: String,
        handler: ServiceHandler,
        config: ServiceRegistrationConfig = ServiceRegistrationConfig(),
    ): ServiceRegistration {
        TODO("registerGlobalService is not yet implemented in UrlProtocol. Use UrlResolver for service registration.")
    }

    /**
     * Result from joining a peer network.
     *
     * Contains information about this node and peers reachable via the network.
     */
    data class NetworkJoinInfo(
        /** This node's peer ID */
        val peerId: String,

        /** Public multiaddresses this node listens on */
        val multiaddresses: List<String>,

        /** Whether this node has public IP addresses (can accept inbound) */
        val isPubliclyRoutable: Boolean,

        /** Whether this node registered with a relay (when relay enabled) */
        val registeredWithRelay: Boolean
    )

    /**
     * Network information of this node.
     * Not implemented here; use UrlResolver.
     */
    fun getNetworkInfo(): NetworkJoinInfo {
        TODO("getNetworkInfo is not yet implemented in UrlProtocol. Use UrlResolver for this functionality.")
    }

    /**
     * Join the peer network.
     * Not implemented here; use UrlResolver.
     */
    internal fun joinNetwork(alias: String? = null): NetworkJoinInfo {
        TODO("joinNetwork is not yet implemented in UrlProtocol. Use UrlResolver for this functionality.")
    }

    /**
     * Ping a known peer over a direct (non-relay) connection.
     *
     * @return Latency in milliseconds, or null if the peer is unknown or unreachable
     */
    fun pingPeerDirect(peerId: String, timeoutMs: Long = 5000): Long? {
        val peer = peerRegistry.getPeer(peerId) ?: return null

        val result = pingDirectSecure(peer, timeoutMs)

        // If successful, record direct reachability
        if (result != null) {
             _peerRegistry.recordDirectReachability(peer.peerId)
        }
        return result
    }

    /**
     * Every failure, including host creation and a malformed peer ID, is turned into null instead
     * of an exception.
     */
    private fun pingDirectSecure(peer: BootstrapPeer, timeoutMs: Long): Long? {
        val host = try {
            getOrCreateHost()
        } catch (e: Exception) {
            return null
        }

        val targetPeerId = try {
            PeerId.fromBase58(peer.peerId)
        } catch (e: Exception) {
            return null
        }

        // Filter for addresses that don't use relays for direct pings
        val directAddrs = peer.multiaddresses.filter {
            it.isNotBlank() &&
            !it.contains("/ip6/::/") &&
            !it.contains("/ip4/0.0.0.0/") &&
            !it.contains("/p2p-circuit/")
        }

        if (directAddrs.isEmpty()) return null

        // Try each address in order
        for (addrStr in directAddrs) {
            try {
                val addr = Multiaddr(addrStr)
                // The timeout is applied per address, so a peer with N direct addresses can take
                // up to N × timeoutMs before returning null.
                val startTime = System.currentTimeMillis()

                // Open stream to peer (this performs the handshake and connection)
                val streamFuture = host.newStream<Libp2pRpcController>(
                    listOf(Libp2pRpcProtocol.PROTOCOL_ID),
                    targetPeerId,
                    addr
                )

                // Wait for stream to establish using getController() which waits for handshake
                streamFuture.controller.get(timeoutMs, TimeUnit.MILLISECONDS)

                // Latency covers the dial, handshake and protocol negotiation, not just a round
                // trip.
                val latency = System.currentTimeMillis() - startTime

                // Cleanup: close the stream to avoid leaking resources
                try {
                    cleanupStreamFuture(streamFuture)
                } catch (e: Exception) {
                    // Ignore cleanup errors
                }

                return latency
            } catch (e: Exception) {
                // Try next address
                continue
            }
        }

        return null
    }

    /**
     * Close the stream of a stream promise, if it was created, to avoid leaking resources.
     */
    private fun cleanupStreamFuture(streamFuture: StreamPromise<Libp2pRpcController>) {
        // Try to close the stream if it was created
        try {
            // The wait for the stream is capped at 100 ms; if the stream is not ready by then it
            // is left unclosed.
            val stream = streamFuture.stream.get(100, TimeUnit.MILLISECONDS)
            if (stream != null) {
                stream.close()
            }
        } catch (e: Exception) {
            // Stream not ready or already closed, ignore
        }
    }

    private data class ParsedUrl(
        val serviceIdentifier: String,
        val resourcePath: String
    )
}
