package foundation.url.protocol

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * A service registered on this node, kept in [LocalServiceRegistry] and served by
 * [ServiceRoutingHandler].
 *
 * The service is announced through [broadcaster] when the registration is created and on
 * [reannounce]; [unregister] broadcasts the withdrawal and shuts the handler down.
 *
 * @param localPeerId Peer ID of this node, announced as the provider
 * @param isLocalOnly Whether the service only accepts local connections (see [isGlobal])
 * @param handler The service's request handler
 * @param config Servers, metadata and TTL of the announcement
 * @param broadcaster Where announcements and the withdrawal are sent
 */
class ServiceRegistrationImpl(
    override val serviceUrl: String,
    override val serviceIdentifier: String,
    private val localPeerId: String,
    val isLocalOnly: Boolean,
    private val handler: ServiceHandler,
    private val config: ServiceRegistrationConfig,
    private val broadcaster: ServiceBroadcaster,
    override val multiaddresses: List<String> = emptyList(),
) : ServiceRegistration {

    /**
     * Starts active; only the first unregister turns it off, and nothing turns it on again.
     */
    private val active = AtomicBoolean(true)
    private val requests = AtomicLong(0L)
    /**
     * Holds the count from the latest announcement only, not a running total.
     */
    private val lastAnnouncedPeerCount = AtomicInteger(0)

    override val peerId: String get() = localPeerId

    override val isActive: Boolean get() = active.get()

    override val requestCount: Long get() = requests.get()

    override val announcedToPeerCount: Int get() = lastAnnouncedPeerCount.get()

    override val isGlobal: Boolean get() = !isLocalOnly

    /**
     * Digest of the handler's implementation JAR, read from the handler on every access so it
     * follows a handler whose JAR changes; null when no JAR is shipped.
     */
    val implementationJarDigest: String? get() = handler.getImplementationJarDigest()

    /**
     * The constructor itself broadcasts, so the broadcaster must be usable at creation. This block
     * must stay below the property initializers, which announce() relies on.
     */
    init {
        announce()
    }

    fun supportsSandboxedExecution(): Boolean = handler.supportsSandboxedExecution()

    fun getImplementationJar(): ByteArray? = handler.getImplementationJar()

    fun getImplementationClassName(): String? = handler.getImplementationClassName()

    /**
     * Runs one request through the handler and counts it; [serviceIdentifier] is the path within
     * the service and [request] its parameters. A [ConnectionAwareServiceHandler] receives
     * [clientConnection], or [DetachedServiceClientConnection] when there is none.
     */
    suspend fun handleRequest(
        serviceIdentifier: String,
        request: Map<String, Any?>,
        metadata: Map<String, String>,
        clientConnection: ServiceClientConnection? = null,
    ): Any? {
        // Counted before the handler runs, so requests that throw are counted too.
        requests.incrementAndGet()
        return if (handler is ConnectionAwareServiceHandler) {
            // A connection-aware handler never receives null: the detached connection stands in.
            handler.handleRequest(serviceIdentifier, request, metadata, clientConnection ?: DetachedServiceClientConnection)
        } else {
            handler.handleRequest(serviceIdentifier, request, metadata)
        }
    }

    /**
     * Does nothing once unregistered, so a withdrawn service is not announced again.
     */
    override fun reannounce() {
        if (!active.get()) return
        announce()
    }

    /**
     * Only the first call withdraws the service; later calls return at once.
     */
    override fun unregister() {
        // compareAndSet lets exactly one of several concurrent callers withdraw.
        if (!active.compareAndSet(true, false)) return
        try {
            broadcaster.broadcastWithdrawal(serviceUrl, serviceIdentifier, localPeerId)
        } finally {
            // In finally so the handler is shut down even when the withdrawal broadcast throws.
            handler.onShutdown()
        }
    }

    private fun announce() {
        val acknowledged = broadcaster.broadcastAnnouncement(
            serviceUrl = serviceUrl,
            serviceIdentifier = serviceIdentifier,
            providerPeerId = localPeerId,
            providerMultiaddresses = multiaddresses,
            stunAddresses = config.stunServers,
            turnServers = config.turnServers,
            metadata = config.metadata,
            ttl = config.announcementTtl,
        )
        // Overwritten on each announce, so reannounce replaces the earlier count.
        lastAnnouncedPeerCount.set(acknowledged)
    }
}
