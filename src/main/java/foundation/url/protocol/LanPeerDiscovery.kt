/*
 * Finds libp2p peers on the local network and tries to connect to them, using libp2p mDNS and a
 * JSON beacon over UDP multicast, with one of each per qualifying interface address. Both paths
 * lead into acceptDiscoveredPeer. It registers the peer without persisting it and hands it to
 * maybeDial, where a freshness check, per-peer backoff, a concurrency cap and a per-interval rate
 * cap decide whether a background dial runs. A successful dial opens an RPC stream, sends a
 * PeerExchange request and adds the returned peers to the registry, while a failure grows that
 * peer's backoff. Counters are atomics read by diagnostics(), and each change notifies waitMonitor
 * so the await methods can block until a condition holds or a deadline passes.
 */
@file:JvmName("LanPeerDiscoveryKt")

package foundation.url.protocol

import community.kotlin.clocks.simple.Clock
import community.kotlin.clocks.simple.SystemClock
import io.libp2p.core.Host
import io.libp2p.core.PeerId
import io.libp2p.core.multiformats.Multiaddr
import io.libp2p.discovery.MDnsDiscovery
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketAddress
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.algebraiceffects.UnhandledNotificationEffect
import kotlinx.algebraiceffects.toss
import org.json.JSONArray
import org.json.JSONObject

/**
 * localPeersForExchange supplies the peers sent in each PeerExchange request, and warningSink
 * receives each warning before it is tossed as an effect. close() blocks up to five seconds on
 * stop().
 */
class LanPeerDiscovery @JvmOverloads constructor(
    private val host: Host,
    private val peerRegistry: PeerRegistry,
    private val config: LanDiscoveryConfig = LanDiscoveryConfig(),
    private val clock: Clock = SystemClock(),
    private val localPeersForExchange: () -> List<PeerInfo> = { emptyList() },
    private val warningSink: (LanDiscoveryWarningEffect) -> Unit = {},
) : AutoCloseable {

    // Makes repeated start() calls no-ops. stop() clears it so the instance can be started again.
    // When discovery is disabled, start() sets it without binding anything.
    private val started = AtomicBoolean(false)
    // Plain lists that are filled by start() and drained by stop().
    private val discoveries = mutableListOf<MDnsDiscovery>()
    private val udpBeacons = mutableListOf<UdpBeacon>()
    // Counters reported by diagnostics(); these only ever increase.
    private val acceptedBeacons = AtomicLong(0)
    private val dialAttempts = AtomicLong(0)
    // Rises when tryAcquireDialBudget reserves a slot and falls once when that dial finishes or
    // fails to be scheduled.
    private val pendingDials = AtomicInteger(0)
    private val malformedBeacons = AtomicLong(0)
    private val warningCount = AtomicLong(0)
    private val attemptedAddresses = AtomicLong(0)
    // Fixed-window rate limit. intervalStartMs marks where the current window began, and
    // dialsInInterval counts the dials granted inside it; tryAcquireDialBudget resets both lazily.
    private val intervalStartMs = AtomicLong(clock.currentTimeMillis())
    private val dialsInInterval = AtomicInteger(0)
    // Keyed by base58 peer id. Entries are added on dial failure, removed on dial success, and
    // trimmed by prunePeerBackoff.
    private val peerBackoff = ConcurrentHashMap<String, BackoffState>()
    // The await methods wait on this monitor and signalDiagnosticsChanged notifies it.
    private val waitMonitor = Object()

    // stop() replaces this after shutdownNow so a later start has a live pool. It is volatile so
    // dial scheduling on other threads sees the new pool.
    @Volatile
    private var dialExecutor: ExecutorService = newDialExecutor()

    // Returns a future that completes once every mDNS start has finished, whether or not it
    // succeeded. Each start maps its error to a warning and a null result. UDP beacons are started
    // synchronously before returning. Example: with two targets where one mDNS start fails, the
    // combined future still completes normally and only one warning is counted.
    fun start(): CompletableFuture<Void> {
        if (!config.enabled) {
            started.set(true)
            return CompletableFuture.completedFuture(null)
        }
        // Only the first of concurrent or repeated calls gets past this point to bind sockets.
        if (!started.compareAndSet(false, true)) {
            return CompletableFuture.completedFuture(null)
        }

        val targets = qualifyingBindTargets()
        val starts = if (config.mdnsEnabled) {
            targets.mapNotNull { target ->
                try {
                    // One MDnsDiscovery per bind target, tied to that target's address.
                    val discovery = MDnsDiscovery(
                        host,
                        config.serviceTag,
                        config.queryIntervalSeconds,
                        target.address,
                    )
                    discovery.newPeerFoundListeners.add { peerInfo ->
                        acceptDiscoveredPeer(peerInfo)
                    }
                    // Recorded before start() is called, so stop() also stops discoveries whose
                    // start later fails asynchronously.
                    discoveries += discovery
                    // handle turns a failed start into a warning and a null value, so allOf never
                    // completes exceptionally because of it.
                    discovery.start().handle { _, error ->
                        if (error != null) {
                            warn(
                                "Failed to start LAN discovery mDNS on ${target.networkInterface.name}/${target.address.hostAddress}: ${error.message}",
                                error,
                            )
                        }
                        null
                    }
                } catch (e: Exception) {
                    warn(
                        "Failed to start LAN discovery mDNS on ${target.networkInterface.name}/${target.address.hostAddress}: ${e.message}",
                        e,
                    )
                    // A synchronous failure leaves this target out of the futures list, but the
                    // target still gets a UDP beacon below.
                    null
                }
            }
        } else {
            emptyList()
        }
        // Beacons are tried for every target whether or not mDNS is enabled. Targets whose beacon
        // fails give null and are dropped.
        udpBeacons += targets.mapNotNull { target -> startUdpBeacon(target) }
        return CompletableFuture.allOf(*starts.toTypedArray())
    }

    // UDP beacons stop synchronously, each waiting up to a second for its thread. The mDNS
    // discoveries stop next. Only after all mDNS stops complete is the dial executor shut down
    // with shutdownNow, which interrupts running dials, and then replaced.
    fun stop(): CompletableFuture<Void> {
        started.set(false)
        udpBeacons.forEach { it.stop() }
        udpBeacons.clear()
        val stops = discoveries.map { it.stop() }
        discoveries.clear()
        return CompletableFuture.allOf(*stops.toTypedArray()).whenComplete { _, _ ->
            dialExecutor.shutdownNow()
            dialExecutor = newDialExecutor()
            signalDiagnosticsChanged()
        }
    }

    override fun close() {
        // A TimeoutException from get propagates to the caller.
        stop().get(5, TimeUnit.SECONDS)
    }

    // Each field is read separately, so under concurrent activity the values can come from
    // slightly different moments.
    fun diagnostics(): LanDiscoveryDiagnostics {
        return LanDiscoveryDiagnostics(
            acceptedBeacons = acceptedBeacons.get(),
            dialAttempts = dialAttempts.get(),
            pendingDials = pendingDials.get(),
            malformedBeacons = malformedBeacons.get(),
            warningCount = warningCount.get(),
            attemptedAddresses = attemptedAddresses.get(),
            peerBackoffEntries = peerBackoff.size,
        )
    }

    // Returns true once acceptedBeacons reaches count, or false if the deadline passes first. It
    // loops because any diagnostics change wakes it. Example: count 3 with a 2 s timeout, where
    // two beacons arrive and 2 s pass, makes remaining drop to zero or below, so it returns false.
    // If count is already met, it returns true at once even with a zero timeout.
    fun awaitAcceptedBeaconsAtLeast(count: Long, timeout: Long, unit: TimeUnit): Boolean {
        val deadline = System.nanoTime() + unit.toNanos(timeout)
        synchronized(waitMonitor) {
            while (acceptedBeacons.get() < count) {
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0) return false
                // timedWait releases waitMonitor while waiting, so signalDiagnosticsChanged can
                // take it to notify.
                TimeUnit.NANOSECONDS.timedWait(waitMonitor, remaining)
            }
            return true
        }
    }

    // Uses the same deadline loop as awaitAcceptedBeaconsAtLeast and ends when pendingDials
    // reaches zero.
    fun awaitNoPendingDials(timeout: Long, unit: TimeUnit): Boolean {
        val deadline = System.nanoTime() + unit.toNanos(timeout)
        synchronized(waitMonitor) {
            while (pendingDials.get() != 0) {
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0) return false
                TimeUnit.NANOSECONDS.timedWait(waitMonitor, remaining)
            }
            return true
        }
    }

    // Returns a running beacon, or null. Resolution, socket and bind failures return null with a
    // warning. A family mismatch returns null silently, so an IPv4 group skips IPv6 targets.
    private fun startUdpBeacon(target: BindTarget): UdpBeacon? {
        val group = try {
            InetAddress.getByName(config.multicastGroup)
        } catch (e: Exception) {
            warn(
                "Failed to resolve LAN discovery multicast group '${config.multicastGroup}' for ${target.networkInterface.name}/${target.address.hostAddress}: ${e.message}",
                e,
            )
            return null
        }
        // The group's address family must match the interface address.
        if (group is Inet4Address && target.address !is Inet4Address ||
            group is Inet6Address && target.address !is Inet6Address
        ) {
            return null
        }

        val socket = try {
            // The socket is created unbound so reuseAddress can be set before bind. That lets the
            // sockets for several targets share udpPort.
            MulticastSocket(null as SocketAddress?)
        } catch (e: Exception) {
            warn(
                "Failed to create LAN discovery UDP socket for ${target.networkInterface.name}/${target.address.hostAddress}: ${e.message}",
                e,
            )
            return null
        }
        return try {
            socket.reuseAddress = true
            // A 500 ms receive timeout wakes the loop so it can send announcements and notice that
            // running was cleared.
            socket.soTimeout = 500
            socket.networkInterface = target.networkInterface
            socket.bind(InetSocketAddress(config.udpPort))
            socket.joinGroup(InetSocketAddress(group, config.udpPort), target.networkInterface)
            UdpBeacon(socket, group, target.address).also { it.start() }
        } catch (e: Exception) {
            // Closing the socket on any later failure releases the port and any group membership.
            socket.close()
            warn(
                "Failed to start LAN discovery UDP beacon on ${target.networkInterface.name}/${target.address.hostAddress}: ${e.message}",
                e,
            )
            null
        }
    }

    private fun localBeaconPayload(interfaceAddress: InetAddress): ByteArray {
        val multiaddresses = host.listenAddresses()
            .map { it.toString() }
            .map { substituteWildcardHost(it, interfaceAddress.hostAddress) }
            .filter { it.isNotBlank() }
            .distinct()
        return JSONObject()
            .put("peerId", host.peerId.toBase58())
            .put("multiaddresses", JSONArray(multiaddresses))
            .toString()
            .toByteArray(StandardCharsets.UTF_8)
    }

    // Returns whether the peer was accepted. Invalid JSON, an invalid peer id or an unparsable
    // multiaddr counts as malformed and produces a warning. A blank peer id, or no usable
    // addresses, just returns false. The host's own beacons, if received, are rejected by peer id
    // in acceptDiscoveredPeer.
    fun acceptUdpBeacon(bytes: ByteArray, length: Int, sourceAddress: InetAddress? = null): Boolean {
        try {
            // Only the first length bytes are decoded, because the receive buffer is reused across
            // packets.
            val json = JSONObject(String(bytes, 0, length, StandardCharsets.UTF_8))
            val peerIdText = json.optString("peerId")
            val addressesJson = json.optJSONArray("multiaddresses") ?: JSONArray()
            val multiaddresses = buildList {
                for (index in 0 until addressesJson.length()) {
                    addressesJson.optString(index).takeIf { it.isNotBlank() }?.let(::add)
                }
            }
            // This check comes after address parsing, so a blank peer id returns false without
            // touching malformedBeacons.
            if (peerIdText.isBlank()) return false
            // Addresses rewritten to the packet's source address come before the advertised ones.
            val sourceCandidates = sourceAddress?.let { source ->
                multiaddresses.mapNotNull { address -> deriveSourceAddress(address, source.hostAddress) }
            }.orEmpty()
            val addresses = (sourceCandidates + multiaddresses)
                .distinct()
                .take(config.maxAddressesPerBeacon)
                .map { Multiaddr(it) }
            // PeerId.fromBase58 throws on an invalid id, which sends the beacon to the malformed
            // branch.
            return acceptDiscoveredPeer(io.libp2p.core.PeerInfo(PeerId.fromBase58(peerIdText), addresses))
        } catch (e: Exception) {
            malformedBeacons.incrementAndGet()
            warn(
                "Failed to parse LAN discovery UDP beacon from ${sourceAddress?.hostAddress ?: "unknown source"}: ${e.message}",
                e,
            )
            signalDiagnosticsChanged()
            return false
        }
    }

    // Shared entry point for mDNS listeners and UDP beacons. Returns false when discovery is
    // disabled, for the local host, or when there are no non-blank addresses. Otherwise it counts
    // the beacon, registers the peer and may start a dial. Repeated beacons from the same peer are
    // each counted and registered again, and maybeDial decides whether to dial again.
    fun acceptDiscoveredPeer(peerInfo: io.libp2p.core.PeerInfo): Boolean {
        if (!config.enabled) return false
        val peerId = peerInfo.peerId.toBase58()
        if (peerInfo.peerId == host.peerId) return false

        val addresses = peerInfo.addresses
            .map { it.toString() }
            .filter { it.isNotBlank() }
            .distinct()
            .take(config.maxAddressesPerBeacon)
        if (addresses.isEmpty()) return false

        acceptedBeacons.incrementAndGet()
        signalDiagnosticsChanged()
        // persist = false here; the peer is persisted only after a successful dial.
        peerRegistry.addPeer(Libp2pPeer.remote(peerId, addresses, emptyList()), persist = false)
        maybeDial(peerInfo, peerId, addresses)
        return true
    }

    // Skips peers that had a direct connection within verifiedPeerFreshnessMs. Example: with
    // freshness 60000, a last direct connection at 100000 and now 150000, the gap of 50000 is
    // within the limit, so there is no dial.
    private fun maybeDial(peerInfo: io.libp2p.core.PeerInfo, peerId: String, addresses: List<String>) {
        val lastDirect = peerRegistry.getLastDirectConnectionMs(peerId)
        if (lastDirect != null && clock.currentTimeMillis() - lastDirect <= config.verifiedPeerFreshnessMs) {
            return
        }
        // When this returns true, pendingDials has already been incremented, and each path below
        // decrements it exactly once.
        if (!tryAcquireDialBudget(peerId)) return

        dialAttempts.incrementAndGet()
        signalDiagnosticsChanged()
        try {
            // Runs on dialExecutor. Success clears backoff, persists the peer and records
            // reachability and a success observation. Any exception records a failure and grows
            // the backoff instead.
            CompletableFuture.runAsync({
                try {
                    connectAndExchangePeers(peerInfo.peerId, addresses)
                    peerBackoff.remove(peerId)
                    peerRegistry.addPeer(Libp2pPeer.remote(peerId, addresses, emptyList()), persist = true)
                    peerRegistry.recordDirectReachability(peerId)
                    peerRegistry.observationLog.recordSuccess(peerId)
                } catch (_: Exception) {
                    recordDialFailure(peerId)
                } finally {
                    // Runs after success or failure and releases the concurrency slot.
                    pendingDials.decrementAndGet()
                    signalDiagnosticsChanged()
                }
            }, dialExecutor)
        } catch (e: Exception) {
            // Reached when the executor refuses the task, for example a pool that has been shut
            // down. The task's finally never runs in that case, so the slot is released here.
            pendingDials.decrementAndGet()
            signalDiagnosticsChanged()
            warn("Failed to schedule LAN discovery dial for peer '$peerId': ${e.message}", e)
        }
    }

    // Tries addresses in order and returns after the first one whose exchange completes. Wildcard
    // addresses are skipped without being counted. Each attempt waits up to 5 s for the stream and
    // 5 s for the reply. If no address succeeds, it throws UrlProtocolException with the last
    // error as cause, which is null when every address was skipped.
    private fun connectAndExchangePeers(peerId: PeerId, addresses: List<String>) {
        var lastException: Exception? = null
        for (address in addresses) {
            if (address.contains("/ip6/::/") || address.contains("/ip4/0.0.0.0/")) {
                continue
            }
            attemptedAddresses.incrementAndGet()
            signalDiagnosticsChanged()
            try {
                // newStream returns at once; controller is a future that completes once protocol
                // negotiation finishes.
                val future = host.newStream<Libp2pRpcController>(
                    listOf(Libp2pRpcProtocol.PROTOCOL_ID),
                    peerId,
                    Multiaddr(address),
                ).controller
                val controller = try {
                    future.get(5, TimeUnit.SECONDS)
                } catch (e: TimeoutException) {
                    // A stream that opens after the timeout is closed as soon as it does.
                    future.thenAccept { it.close() }
                    throw e
                }
                try {
                    // The request id is built from the local peer id and the clock's current
                    // milliseconds.
                    val request = GossipProtocol.PeerExchange(
                        id = "lan-discovery-${host.peerId.toBase58()}-${clock.currentTimeMillis()}",
                        peers = localPeersForExchange(),
                        isRequest = true,
                    )
                    Libp2pRpcProtocol.writeMessage(controller.output, request.toJson())
                    // The blocking read runs on the common pool so get can bound it to 5 s. A
                    // timeout does not cancel the read task; the stream is closed in the finally
                    // below.
                    val responseJson = CompletableFuture.supplyAsync {
                        Libp2pRpcProtocol.readMessage(controller.input)
                    }.get(5, TimeUnit.SECONDS)
                    val response = GossipProtocol.PeerExchange.fromJson(responseJson)
                    // Exchanged peers are added without an explicit persist flag, unlike the
                    // discovered peer itself.
                    response.peers.forEach { advertised ->
                        peerRegistry.addPeer(
                            Libp2pPeer.remote(
                                peerId = advertised.peerId,
                                multiaddresses = advertised.multiaddresses,
                                advertisedServices = advertised.advertisedServices,
                            ),
                        )
                    }
                } finally {
                    // Closes the stream on both success and failure before the next address is
                    // tried.
                    controller.close()
                }
                // The first address that completes the exchange ends the loop, and later addresses
                // are not tried.
                return
            } catch (e: Exception) {
                lastException = e
            }
        }
        throw UrlProtocolException(
            "Failed to connect to LAN-discovered peer '${peerId.toBase58()}': all ${addresses.size} announced multiaddresses failed. Last error: ${lastException?.message}",
            lastException,
        )
    }

    // Grants a dial only if the peer's backoff has expired, a concurrency slot is free and the
    // current rate window has room. The slot is reserved first and released on any later refusal.
    // Example: with maxDialsPerInterval 2 and a 10000 ms interval starting at 0, a third dial at
    // 5000 is refused, while a dial at 10000 resets the window and is granted.
    private fun tryAcquireDialBudget(peerId: String): Boolean {
        val now = clock.currentTimeMillis()
        prunePeerBackoff(now)
        val backoff = peerBackoff[peerId]
        if (backoff != null && now < backoff.nextDialAllowedMs) {
            return false
        }
        if (!reservePendingDial()) {
            return false
        }

        val previousInterval = intervalStartMs.get()
        val elapsed = now - previousInterval
        if (elapsed >= config.dialRateIntervalMs) {
            // When several threads see the window expire, only the one that moves the window start
            // resets the count.
            if (intervalStartMs.compareAndSet(previousInterval, now)) {
                dialsInInterval.set(0)
            }
        }
        // A non-positive cap disables dialing, and the reserved slot is released.
        if (config.maxDialsPerInterval <= 0) {
            pendingDials.decrementAndGet()
            signalDiagnosticsChanged()
            return false
        }
        // The compare-and-set loop keeps concurrent callers from pushing dialsInInterval past the
        // cap.
        while (true) {
            val current = dialsInInterval.get()
            if (current >= config.maxDialsPerInterval) {
                pendingDials.decrementAndGet()
                signalDiagnosticsChanged()
                return false
            }
            if (dialsInInterval.compareAndSet(current, current + 1)) {
                return true
            }
        }
    }

    // Uses the same compare-and-set pattern to bound pendingDials by maxConcurrentDiscoveryDials.
    // A non-positive limit reserves nothing.
    private fun reservePendingDial(): Boolean {
        if (config.maxConcurrentDiscoveryDials <= 0) return false
        while (true) {
            val current = pendingDials.get()
            if (current >= config.maxConcurrentDiscoveryDials) {
                return false
            }
            if (pendingDials.compareAndSet(current, current + 1)) {
                signalDiagnosticsChanged()
                return true
            }
        }
    }

    // Per-peer exponential backoff: the first failure waits initialFailureBackoffMs, and each
    // later failure doubles the previous wait up to maxFailureBackoffMs. Example: with initial
    // 1000 and max 5000, the waits are 1000, 2000, 4000, 5000, 5000. compute makes the
    // read-modify-write atomic for the key. A successful dial removes the entry and restarts the
    // sequence.
    private fun recordDialFailure(peerId: String) {
        val now = clock.currentTimeMillis()
        peerBackoff.compute(peerId) { _, current ->
            val backoffMs = if (current == null) {
                config.initialFailureBackoffMs
            } else {
                (current.backoffMs * 2).coerceAtMost(config.maxFailureBackoffMs)
            }
            BackoffState(
                backoffMs = backoffMs,
                nextDialAllowedMs = now + backoffMs,
                updatedMs = now,
            )
        }
        prunePeerBackoff(now)
        peerRegistry.observationLog.recordFailure(peerId)
        signalDiagnosticsChanged()
    }

    // Runs on every dial-budget check and every recorded failure. It drops entries whose retry
    // time passed more than peerBackoffExpiredRetentionMs ago. Example: with retention 60000,
    // nextDialAllowedMs 10000 and now 70001, the entry is removed. remove(key, value) leaves an
    // entry alone if compute has replaced it in the meantime.
    private fun prunePeerBackoff(now: Long) {
        peerBackoff.entries.forEach { entry ->
            val key = entry.key
            val state = entry.value
            if (now - state.nextDialAllowedMs > config.peerBackoffExpiredRetentionMs) {
                peerBackoff.remove(key, state)
            }
        }

        // Over capacity: evict the entry with the earliest retry time, then the least recently updated.
        while (peerBackoff.size > config.peerBackoffMaxEntries) {
            // Each pass scans every entry. The elvis return stops the loop if the map empties
            // concurrently.
            val oldest = peerBackoff.entries.minWithOrNull(
                compareBy<MutableMap.MutableEntry<String, BackoffState>>(
                    { it.value.nextDialAllowedMs },
                    { it.value.updatedMs },
                )
            ) ?: return
            // If the entry changed since the scan, this removes nothing and the loop scans again.
            peerBackoff.remove(oldest.key, oldest.value)
        }
    }

    // Collects each interface and address pair from interfaces that are up and either support
    // multicast or are loopback, after the interface and address filters. A failure to enumerate
    // interfaces gives no interfaces. Pairs are deduplicated by interface name and host address.
    private fun qualifyingBindTargets(): List<BindTarget> {
        val targets = mutableListOf<BindTarget>()
        val interfaces = try {
            Collections.list(NetworkInterface.getNetworkInterfaces())
        } catch (e: Exception) {
            emptyList()
        }
        for (networkInterface in interfaces) {
            if (!interfaceAllowed(networkInterface)) continue
            val qualifies = try {
                networkInterface.isUp && (networkInterface.supportsMulticast() || networkInterface.isLoopback)
            } catch (e: Exception) {
                false
            }
            if (!qualifies) continue
            for (address in Collections.list(networkInterface.inetAddresses)) {
                if (addressAllowed(address)) {
                    targets += BindTarget(networkInterface, address)
                }
            }
        }

        // Always include the IPv4 loopback so peers on the same machine can find each other.
        if (targets.none { it.address.isLoopbackAddress }) {
            NetworkInterface.getByInetAddress(InetAddress.getByName("127.0.0.1"))?.let { networkInterface ->
                targets += BindTarget(networkInterface, InetAddress.getByName("127.0.0.1"))
            }
        }
        return targets.distinctBy { "${it.networkInterface.name}:${it.address.hostAddress}" }
    }

    // A list matches an interface by either its name or its display name. A non-empty allowlist
    // must match, and the denylist overrides it. Example: allowlist [eth0] with denylist [eth0]
    // rejects eth0.
    private fun interfaceAllowed(networkInterface: NetworkInterface): Boolean {
        if (config.interfaceAllowlist.isNotEmpty()) {
            if (networkInterface.name !in config.interfaceAllowlist &&
                networkInterface.displayName !in config.interfaceAllowlist
            ) {
                return false
            }
        }
        if (networkInterface.name in config.interfaceDenylist ||
            networkInterface.displayName in config.interfaceDenylist
        ) {
            return false
        }
        return true
    }

    // An empty CIDR allowlist admits every address, and the denylist overrides the allowlist. Each
    // check parses the CIDR again, so a malformed entry throws out of qualifyingBindTargets and
    // therefore out of start().
    private fun addressAllowed(address: InetAddress): Boolean {
        if (config.addressCidrsAllowlist.isNotEmpty() &&
            config.addressCidrsAllowlist.none { cidr -> cidrContains(cidr, address) }
        ) {
            return false
        }
        if (config.addressCidrsDenylist.any { cidr -> cidrContains(cidr, address) }) {
            return false
        }
        // Other InetAddress subclasses are rejected.
        return address is Inet4Address || address is Inet6Address
    }

    // Counts the warning, sends it to warningSink and the effect system, then wakes waiters.
    private fun warn(message: String, cause: Throwable? = null) {
        warningCount.incrementAndGet()
        emitLanDiscoveryWarning(LanDiscoveryWarningEffect(message, cause), warningSink)
        signalDiagnosticsChanged()
    }

    // Called after each counter change so the await methods check their condition again.
    private fun signalDiagnosticsChanged() {
        synchronized(waitMonitor) {
            waitMonitor.notifyAll()
        }
    }

    // A cached pool creates threads on demand, so pendingDials, not the pool, limits concurrent
    // dials. Daemon threads do not keep the JVM alive.
    private fun newDialExecutor(): ExecutorService {
        return Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "LanPeerDiscovery-dial").apply { isDaemon = true }
        }
    }

    // One interface together with one of its addresses; mDNS and the UDP beacon are each set up
    // per target.
    private data class BindTarget(
        val networkInterface: NetworkInterface,
        val address: InetAddress,
    )

    // backoffMs is the current wait, doubled on each failure. nextDialAllowedMs is when
    // tryAcquireDialBudget next lets this peer dial. updatedMs is the time of the last failure and
    // breaks ties during eviction.
    private data class BackoffState(
        val backoffMs: Long,
        val nextDialAllowedMs: Long,
        val updatedMs: Long,
    )

    // An inner class, so it uses the outer clock, config, warn and acceptUdpBeacon. Its single
    // thread alternates between sending an announcement every queryIntervalSeconds and receiving
    // with the socket's 500 ms timeout.
    private inner class UdpBeacon(
        private val socket: MulticastSocket,
        private val group: InetAddress,
        private val interfaceAddress: InetAddress,
    ) {
        private val running = AtomicBoolean(true)
        private val thread = Thread({ run() }, "LanPeerDiscovery-udp").apply { isDaemon = true }

        fun start() {
            thread.start()
        }

        /**
         * Clearing running before closing the socket means the exception from the interrupted
         * receive is not warned. join waits at most one second.
         */
        fun stop() {
            running.set(false)
            socket.close()
            thread.join(1_000)
        }

        private fun run() {
            var nextAnnouncementMs = clock.currentTimeMillis()
            // 65507 bytes is the largest UDP payload over IPv4, so any datagram received fits.
            val buffer = ByteArray(65_507)
            while (running.get()) {
                val now = clock.currentTimeMillis()
                if (now >= nextAnnouncementMs) {
                    try {
                        sendAnnouncement()
                    } catch (e: Exception) {
                        if (running.get()) {
                            warn("LAN discovery UDP socket error while sending on ${interfaceAddress.hostAddress}: ${e.message}", e)
                        }
                    }
                    // The next send is timed from this attempt even if the send failed, so a
                    // failing send is retried only once per interval.
                    nextAnnouncementMs = now + TimeUnit.SECONDS.toMillis(config.queryIntervalSeconds.toLong())
                }

                // A new packet each pass restores the full buffer length; receive shrinks a
                // packet's length to the size of the datagram received.
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                    acceptUdpBeacon(packet.data, packet.length, packet.address)
                } catch (_: SocketTimeoutException) {
                } catch (e: Exception) {
                    if (running.get()) {
                        warn("LAN discovery UDP socket error while receiving on ${interfaceAddress.hostAddress}: ${e.message}", e)
                    }
                }
            }
        }

        /**
         * The payload is rebuilt on every call, so changes to the host's listen addresses show in
         * the next announcement.
         */
        private fun sendAnnouncement() {
            val payload = localBeaconPayload(interfaceAddress)
            socket.send(
                DatagramPacket(
                    payload,
                    payload.size,
                    InetSocketAddress(group, config.udpPort),
                ),
            )
        }
    }
}

/**
 * Emits a [LanDiscoveryWarningEffect] built from [message] and [cause].
 *
 * @param message the warning message.
 * @param cause the optional underlying throwable.
 */
fun tossLanDiscoveryWarning(
    message: String,
    cause: Throwable? = null,
) {
    // Uses the default no-op sink, so only the effect system receives this warning.
    emitLanDiscoveryWarning(LanDiscoveryWarningEffect(message, cause))
}

/**
 * Emits a [LanDiscoveryWarningEffect] to the optional [sink] and then tosses it to any installed
 * [kotlinx.algebraiceffects.EffectHandler]. If none handles it, the resulting
 * [kotlinx.algebraiceffects.UnhandledNotificationEffect] is caught and discarded: non-throwing notification.
 */
internal fun emitLanDiscoveryWarning(
    effect: LanDiscoveryWarningEffect,
    sink: (LanDiscoveryWarningEffect) -> Unit = {},
) {
    // The sink runs first and is not guarded, so an exception from it stops the effect from being
    // tossed.
    sink(effect)
    try {
        toss(effect)
    } catch (unhandled: UnhandledNotificationEffect) {
        // Only the unhandled signal for this exact effect, compared by identity, is swallowed; one
        // for any other effect is rethrown.
        if (unhandled.effect !== effect) throw unhandled
    }
}

/**
 * Parses the `<address>/<prefixLength>` shape used by the CIDR lists of [LanDiscoveryConfig]. Throws [IllegalArgumentException] for
 * malformed input.
 */
internal fun validateCidr(cidr: String) {
    val parts = cidr.split("/")
    if (parts.size != 2) {
        throw IllegalArgumentException("Invalid LAN discovery CIDR '$cidr': expected '<address>/<prefixLength>'")
    }
    val addr = InetAddress.getByName(parts[0])
    val prefix = parts[1].toIntOrNull() ?: throw IllegalArgumentException(
        "Invalid LAN discovery CIDR '$cidr': prefix '${parts[1]}' is not an integer",
    )
    val maxPrefix = addr.address.size * 8
    require(prefix in 0..maxPrefix) {
        "Invalid LAN discovery CIDR '$cidr': prefix length $prefix is outside valid range 0..$maxPrefix"
    }
}

/**
 * Returns whether [address] is inside [cidr]. Both IPv4 and IPv6 are supported.
 *
 * The matcher is bit-based: it compares the leading `prefix` bits of [address] against the leading `prefix` bits of the
 * network address implied by [cidr].
 */
internal fun cidrContains(cidr: String, address: InetAddress): Boolean {
    // Validation runs first, so the parsing below cannot fail on format. Addresses of different
    // families never match.
    validateCidr(cidr)
    val parts = cidr.split("/")
    val network = InetAddress.getByName(parts[0])
    val prefix = parts[1].toInt()
    val networkBytes = network.address
    val addressBytes = address.address
    if (networkBytes.size != addressBytes.size) return false

    var remaining = prefix
    for (i in networkBytes.indices) {
        if (remaining <= 0) return true
        val compareBits = remaining.coerceAtMost(8)
        // Bytes are signed; toInt sign-extends them, and and-ing with the mask, which is at most
        // 0xFF, compares only the intended unsigned bits.
        val mask = (0xFF shl (8 - compareBits)) and 0xFF
        if ((networkBytes[i].toInt() and mask) != (addressBytes[i].toInt() and mask)) return false
        remaining -= compareBits
    }
    return true
}

/**
 * Derives an address from the [multiaddr] that was parsed from a beacon and the [sourceHost] the beacon came from.
 * The IP host embedded in [multiaddr] is replaced with [sourceHost].
 *
 * Returns `null` when the multiaddr does not contain a TCP segment or has no recognizable IP host.
 */
internal fun deriveSourceAddress(multiaddr: String, sourceHost: String): String? {
    if (!multiaddr.contains("/tcp/")) return null
    return replaceIpHost(multiaddr, sourceHost)
}

/**
 * Returns [multiaddr] with any wildcard host (`/ip4/0.0.0.0/` or `/ip6/::/`) replaced by [concreteHost]. If the
 * multiaddr has a non-wildcard host, it is returned unchanged.
 */
internal fun substituteWildcardHost(multiaddr: String, concreteHost: String): String {
    // The check needs the trailing slash, so an address that ends right after the host comes back
    // unchanged.
    if (!multiaddr.contains("/ip4/0.0.0.0/") && !multiaddr.contains("/ip6/::/")) return multiaddr
    return replaceIpHost(multiaddr, concreteHost) ?: multiaddr
}

/**
 * Replaces the IP host segment in [multiaddr] with [host]. Returns null when the multiaddr has no recognizable IP host.
 */
private fun replaceIpHost(multiaddr: String, host: String): String? {
    // The host string is IPv4 by default; if it contains a ':', treat it as IPv6.
    val protocolSegment = if (host.contains(":")) "ip6" else "ip4"
    val ip4Regex = Regex("/ip4/[^/]+/")
    val ip6Regex = Regex("/ip6/[^/]+/")
    return when {
        ip4Regex.containsMatchIn(multiaddr) -> ip4Regex.replace(multiaddr, "/$protocolSegment/$host/")
        ip6Regex.containsMatchIn(multiaddr) -> ip6Regex.replace(multiaddr, "/$protocolSegment/$host/")
        else -> null
    }
}
