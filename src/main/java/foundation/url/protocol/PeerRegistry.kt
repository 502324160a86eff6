/*
 * Keeps an in-memory table of known peers keyed by peer id, plus side tables for a service-to-peer
 * index, direct-reachability times, first-seen times and insertion order, and can mirror all of it
 * to JSON files in one directory. Peers enter through addPeer, whether directly, from bootstrap
 * lists, discovery or JSON import; it merges addresses and services with any existing entry,
 * re-indexes services and evicts low-scoring peers past a size cap. removePeer clears a peer from
 * every side table and deletes its file, and both pruning methods finish through it. With a
 * directory, the constructor reloads everything and saveAll writes everything back, while addPeer
 * writes only that peer's file. File read and write errors are caught and ignored, so a bad file
 * leaves the registry running with whatever did load.
 */
package foundation.url.protocol

import community.kotlin.clocks.simple.Clock
import community.kotlin.clocks.simple.SystemClock
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * A null peersDirectory turns off all file reads and writes; every load and persist method returns
 * early in that case.
 */
class PeerRegistry(
    private val filesystem: FileSystem = FileSystem.SYSTEM,
    private val peersDirectory: Path? = null,
    private val clock: Clock = SystemClock()
) {
    companion object {
        /**
         * No directory is passed, so nothing is loaded at construction or written later.
         */
        fun inMemory(clock: Clock = SystemClock()): PeerRegistry = PeerRegistry(clock = clock)
        
        fun withPersistence(directory: Path, filesystem: FileSystem = FileSystem.SYSTEM, clock: Clock = SystemClock()): PeerRegistry {
            return PeerRegistry(filesystem, directory, clock)
        }
        
        /**
         * Uses the default system filesystem and a new SystemClock.
         */
        fun withPersistence(directoryPath: String): PeerRegistry {
            return withPersistence(directoryPath.toPath())
        }
        
        /**
         * The peers are added with persistence on, so with a directory they are written to disk
         * after any files already loaded by the constructor have been merged in.
         */
        fun withBootstrapPeers(bootstrapPeers: List<BootstrapPeer>, peersDirectory: Path? = null, clock: Clock = SystemClock()): PeerRegistry {
            val registry = PeerRegistry(peersDirectory = peersDirectory, clock = clock)
            registry.addPeers(bootstrapPeers)
            return registry
        }
        
        const val MAX_REGISTRY_PEERS = 1000
        const val MAX_MULTIADDRESSES_PER_PEER = 20
        /**
         * Ten minutes, 600,000 ms, the window used by isDirectlyReachable.
         */
        const val DIRECT_REACHABILITY_TTL_MS = 10 * 60 * 1000L
    }
    
    private val instanceId: String = UUID.randomUUID().toString().takeLast(8)  // Identify this registry instance for debugging
    
    private val peers = ConcurrentHashMap<String, BootstrapPeer>()
    /**
     * Maps each service id to the set of peer ids advertising it; addPeer adds and trims entries
     * and removePeer strips ids, so a set can be left empty.
     */
    private val serviceIndex = ConcurrentHashMap<String, MutableSet<String>>()
    /**
     * The same log feeds evictionScore and pruneWithScoring, and is exposed so callers can record
     * observations.
     */
    val observationLog = PeerObservationLog(clock)
    private val scorer = PeerScorer(clock)
    private val directReachability = ConcurrentHashMap<String, Long>()
    private val firstSeenAt = ConcurrentHashMap<String, Long>()
    /**
     * Refreshed on every addPeer call, so a peer that is re-added counts as the newest when
     * eviction scores tie.
     */
    private val insertionSequence = ConcurrentHashMap<String, Long>()
    private val insertionSequenceCounter = AtomicLong(0)
    
    val size: Int get() = peers.size
    
    /**
     * These fields are declared above this block, so the maps already exist here. Peers load
     * first, so any eviction during loading sees an empty observation log and uses the fallback
     * score, and first-seen values from disk overwrite the load-time stamps that addPeer sets.
     */
    init {
        if (peersDirectory != null) {
            loadPersistedPeers()
            loadObservationLog()
            loadDirectReachability()
            loadFirstSeenAt()
        }
    }
    
    fun recordDirectReachability(peerId: String) {
        directReachability[peerId] = clock.currentTimeMillis()
    }
    
    /**
     * Strict comparison: recorded at 1,000,000 ms, the peer counts as reachable at 1,599,999 but
     * not at 1,600,000.
     */
    fun isDirectlyReachable(peerId: String): Boolean {
        val lastDirectMs = directReachability[peerId] ?: return false
        return clock.currentTimeMillis() - lastDirectMs < DIRECT_REACHABILITY_TTL_MS
    }
    
    /**
     * Returns the raw stored time with no TTL check, or null if none was recorded.
     */
    fun getLastDirectConnectionMs(peerId: String): Long? {
        return directReachability[peerId]
    }
    
    /**
     * Add or update a peer in the registry.
     * 
     * Service advertisements are MERGED (not replaced) unless replaceServices is set, so
     * services a peer advertises over time accumulate.
     *
     * @param peer The peer to add/update
     * @param persist Whether to persist the peer to disk
     * @param replaceServices If true, replaces services instead of merging (default: false)
     */
    fun addPeer(peer: BootstrapPeer, persist: Boolean = true, replaceServices: Boolean = false) {
        // Merging and service indexing both run inside compute, so concurrent adds of the same id
        // are applied one after the other.
        val peerShortId = peer.peerId.takeLast(8)
        val incomingServices = peer.advertisedServices
        
        // Use compute() for thread-safe atomic update
        val mergedPeer = peers.compute(peer.peerId) { _, existingPeer ->
            val finalPeer = if (existingPeer != null) {
                // Incoming addresses come first, so the cap keeps them over stored ones: 15
                // incoming plus 10 distinct existing keeps all 15 and the first 5 existing.
                val mergedAddresses = (peer.multiaddresses + existingPeer.multiaddresses)
                    .map { it.intern() }
                    .distinct()
                    .take(MAX_MULTIADDRESSES_PER_PEER)
                
                // Replacing can drop services, which the cleanup loop below then removes from the
                // index; merging keeps existing services first, followed by new ones, without
                // duplicates.
                val finalServices = if (replaceServices) {
                    if (urlProtocolDebugLogging) println("[REGISTRY-${instanceId}] addPeer $peerShortId: REPLACE existing=${existingPeer.advertisedServices}, incoming=$incomingServices")
                    incomingServices
                } else {
                    // MERGE services instead of replacing - ensures we don't lose knowledge of services
                    val merged = (existingPeer.advertisedServices + peer.advertisedServices).distinct()
                    if (urlProtocolDebugLogging) println("[REGISTRY-${instanceId}] addPeer $peerShortId: MERGE existing=${existingPeer.advertisedServices}, incoming=$incomingServices, merged=$merged")
                    merged
                }
                
                // A merged entry is always rebuilt through Libp2pPeer.remote, whatever type either
                // input had, and keeps the later of the two last-seen times.
                Libp2pPeer.remote(
                    peerId = peer.peerId,
                    multiaddresses = mergedAddresses,
                    advertisedServices = finalServices,
                    lastSeenTimestamp = maxOf(existingPeer.lastSeenTimestamp, peer.lastSeenTimestamp)
                )
            } else {
                if (urlProtocolDebugLogging) println("[REGISTRY-${instanceId}] addPeer $peerShortId: NEW peer, services=$incomingServices")
                // A first-time peer is stored exactly as passed in; the address cap and
                // deduplication above apply only when merging.
                peer
            }
            
            // Index the peer under each of its services
            finalPeer.advertisedServices.forEach { service ->
                serviceIndex.computeIfAbsent(service) { ConcurrentHashMap.newKeySet() }.add(peer.peerId)
            }
            
            // Clean up old service index entries that are no longer advertised
            val finalServices = finalPeer.advertisedServices.toSet()
            // Walks the whole index and drops this peer from services it no longer advertises.
            // With merging, the final list contains every earlier service, so in practice only a
            // replace removes anything.
            serviceIndex.forEach { (service, peerIds) ->
                if (!finalServices.contains(service) && peerIds.contains(peer.peerId)) {
                    peerIds.remove(peer.peerId)
                }
            }
            
            if (urlProtocolDebugLogging) println("[REGISTRY-${instanceId}] addPeer $peerShortId: serviceIndex now has ${serviceIndex.size} services")
            
            // A fresh counter value is taken on every add or update, so a larger number means more
            // recently touched.
            insertionSequence[peer.peerId] = insertionSequenceCounter.getAndIncrement()
            finalPeer
        }!!  // !! is safe - compute() never returns null since we always put a value
        
        // putIfAbsent keeps the earliest time across repeated adds of the same peer.
        firstSeenAt.putIfAbsent(peer.peerId, clock.currentTimeMillis())
        
        // Enforce hard cap by evicting the lowest-scored peer, oldest insertion first on ties
        while (peers.size > MAX_REGISTRY_PEERS) {
            // At 1,001 peers, the lowest-scoring peer other than the one just added is removed. On
            // a tie the smaller insertion number goes first, and a peer with no number counts as
            // Long.MIN_VALUE. Each pass scans every peer.
            val victim = peers.values
                .asSequence()
                .filter { it.peerId != peer.peerId }  // Never evict the peer we just added
                .minWithOrNull(
                    compareBy<BootstrapPeer> { evictionScore(it) }
                        .thenBy { insertionSequence[it.peerId] ?: Long.MIN_VALUE }
                )
            if (victim != null) {
                removePeer(victim.peerId)
            } else {
                // Stops when no candidate is left, for example when the only peer present is the
                // one just added.
                break
            }
        }
        
        if (persist && peersDirectory != null) {
            // Writes the merged entry, not the incoming one, so the file matches what the map
            // holds.
            persistPeer(mergedPeer)
        }
    }
    
    /**
     * Calculate eviction score for a peer (lower score = evict first).
     * 
     * Uses the scorer when observation data exists; otherwise
     * Score = max(longevityScore, recencyScore)
     */
    private fun evictionScore(peer: BootstrapPeer): Double {
        // Any observation record takes precedence, and the scorer's value is used unchanged.
        val observation = observationLog.getSnapshot(peer.peerId)
        
        if (observation != null) {
            return scorer.score(observation)
        }
        
        // Fallback: no observation data
        val now = clock.currentTimeMillis()
        
        // Unknown first-seen time counts as now, giving minimal longevity.
        // Longevity saturates after 7 days.
        val firstSeen = firstSeenAt[peer.peerId] ?: now
        // Clamped so a first-seen time in the future counts as age zero.
        val longevityAgeMs = (now - firstSeen).coerceAtLeast(0)
        val longevityScore = (longevityAgeMs.toDouble() / PeerScorer.LONGEVITY_SCALE_MS.toDouble()).coerceAtMost(1.0)
        
        // Recency decays linearly over 24 hours
        val recencyAgeMs = (now - peer.lastSeenTimestamp).coerceAtLeast(0)
        val recencyScore = (1.0 - (recencyAgeMs.toDouble() / PeerScorer.RECENCY_SCALE_MS.toDouble())).coerceAtLeast(0.0)
        
        // Either long standing or recent contact protects a peer: first seen half the longevity
        // scale ago and last seen a quarter of the recency scale ago gives max(0.5, 0.75) = 0.75.
        return maxOf(longevityScore, recencyScore)
    }
    
    fun addPeers(peers: List<BootstrapPeer>, persist: Boolean = true) {
        // Services are always merged, never replaced.
        peers.forEach { addPeer(it, persist, replaceServices = false) }
    }
    
    fun removePeer(peerId: String) {
        // The observation record is cleared even when the id is not in the map; the other tables
        // and the file are touched only for a peer that was present.
        val peer = peers.remove(peerId)
        observationLog.removePeer(peerId)
        if (peer != null) {
            serviceIndex.values.forEach { it.remove(peerId) }
            directReachability.remove(peerId)
            firstSeenAt.remove(peerId)
            insertionSequence.remove(peerId)
            if (peersDirectory != null) {
                // A null result means the id cannot map to a file directly in the directory, so no
                // file is deleted.
                val peerFile = peerFileFor(peersDirectory, peerId)
                if (peerFile != null) {
                    try {
                        filesystem.delete(peerFile)
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }
    
    fun getPeer(peerId: String): BootstrapPeer? = peers[peerId]
    
    fun getAllPeers(): List<BootstrapPeer> = peers.values.toList()
    
    fun hasPeer(peerId: String): Boolean = peers.containsKey(peerId)
    
    /**
     * Find peers that advertise a given service, using the registry's service index.
     */
    fun findPeersForService(serviceIdentifier: String): List<BootstrapPeer> {
        // Index ids whose peer has since gone are skipped by mapNotNull.
        if (serviceIdentifier.isBlank()) return emptyList()
        
        return serviceIndex[serviceIdentifier]
            ?.mapNotNull { peers[it] }
            ?: emptyList()
    }
    
    fun findRouterForService(serviceIdentifier: String): BootstrapPeer? {
        if (serviceIdentifier.isBlank()) return null
        
        // Advertisers are tried newest-seen first with a 2 s ping each, so this can block for 2 s
        // per unresponsive advertiser.
        val advertisers = findPeersForService(serviceIdentifier).sortedByDescending { it.lastSeenTimestamp }
        for (peer in advertisers) {
            if (peer.ping(timeoutMs = 2000)) {
                return peer
            }
        }
        
        // Fall back to any known peer that can route the service, most recently seen first
        val allPeers = peers.values.toList().sortedByDescending { it.lastSeenTimestamp }
        // The fallback only asks canRoute and sends no ping.
        for (peer in allPeers) {
            if (peer.canRoute(serviceIdentifier)) {
                return peer
            }
        }
        
        return null
    }
    
    fun discoverNewPeers(maxPeersPerBootstrap: Int = 10): Int {
        var discovered = 0
        // Works from a snapshot, so peers found in this pass are not queried until the next call.
        val currentPeers = peers.values.toList()
        
        for (peer in currentPeers) {
            try {
                // A peer whose discovery throws is skipped and the loop moves on.
                val newPeers = peer.discoverPeers(maxPeersPerBootstrap)
                newPeers.forEach { newPeer ->
                    if (!peers.containsKey(newPeer.peerId)) {
                        addPeer(newPeer)
                        // Counts ids that were absent before the add, even if eviction later
                        // removes some of them.
                        discovered++
                    }
                }
            } catch (e: Exception) {
            }
        }
        
        return discovered
    }
    
    fun pruneOfflinePeers(
        maxAge: Long = 24 * 60 * 60 * 1000L,
        pingTimeout: Long = 5000,
        ping: (BootstrapPeer, Long) -> Boolean = { peer, timeoutMs -> peer.ping(timeoutMs) },
    ): Int {
        val now = clock.currentTimeMillis()
        var removed = 0
        // Only peers last seen more than maxAge ago are pinged: with the 24-hour default, a peer
        // last seen 25 hours ago is pinged and removed if that fails.
        val stalePeers = peers.values.filter {
            now - it.lastSeenTimestamp > maxAge
        }

        for (peer in stalePeers) {
            // The ping parameter lets callers substitute the reachability check.
            if (!ping(peer, pingTimeout)) {
                removePeer(peer.peerId)
                removed++
            }
        }

        return removed
    }
    
    
    fun pruneWithScoring(pingTimeout: Long = 5000): Int {
        // Builds its own scorer and pruner rather than using the registry's scorer field.
        val scorer = PeerScorer(clock)
        val pruner = PeerPruner(scorer, clock)
        
        val currentPeers = peers.values.toList()
        
        for (peer in currentPeers) {
            val observation = observationLog.getSnapshot(peer.peerId)
            if (observation != null) {
                // The pruner maps the failure count to a backoff interval; a peer whose last
                // success or failure falls inside it is not pinged this round.
                val interval = pruner.nextCheckInterval(observation.consecutiveFailures)
                val lastCheck = maxOf(observation.lastSuccessMs, observation.lastFailMs)
                // Skip peers checked too recently for their backoff interval
                if (clock.currentTimeMillis() - lastCheck < interval) {
                    continue
                }
            }
            
            // Peers with no observation record are always pinged, which creates their first
            // record.
            if (peer.ping(timeoutMs = pingTimeout)) {
                observationLog.recordSuccess(peer.peerId)
            } else {
                observationLog.recordFailure(peer.peerId)
            }
        }
        
        val snapshots = observationLog.getAllSnapshots()
        val observedIds = peers.keys.toSet()
        // Every current peer id is passed with the snapshots so the pruner can match records to
        // live peers.
        val toPrune = pruner.determinePeersToPrune(snapshots, observedIds)
        
        var removed = 0
        for (peerId in toPrune) {
            removePeer(peerId)
            observationLog.removePeer(peerId)
            // Counts each id the pruner returned.
            removed++
        }
        
        return removed
    }
    
    /**
     * Writes every peer file plus the observation, reachability and first-seen files; it is a
     * no-op without a directory.
     */
    fun saveAll() {
        if (peersDirectory == null) return
        
        peers.values.forEach { peer ->
            persistPeer(peer)
        }
        persistObservationLog()
        persistDirectReachability()
        persistFirstSeenAt()
    }
    
    fun toJson(): JSONArray {
        return JSONArray(peers.values.map { it.toJson() })
    }
    
    fun exportBootstrapPeers(): JSONObject {
        return JSONObject().apply {
            put("format", "urlprotocol-bootstrap-v1")
            put("peers", toJson())
            put("count", peers.size)
            // Uses the system clock directly rather than the injected one.
            put("exportedAt", System.currentTimeMillis())
        }
    }
    
    /**
     * Entries that fail to parse or add are skipped; the count includes updates to peers already
     * present.
     */
    fun importPeers(peersArray: JSONArray, persist: Boolean = true): Int {
        var imported = 0
        for (i in 0 until peersArray.length()) {
            try {
                val peerJson = peersArray.getJSONObject(i)
                val peer = Libp2pPeer.fromJson(peerJson)
                addPeer(peer, persist, replaceServices = false)
                imported++
            } catch (e: Exception) {
            }
        }
        return imported
    }
    
    fun importFromExport(json: JSONObject, persist: Boolean = true): Int {
        // An object without a "peers" key is treated as a single peer's JSON.
        val peersArray = if (json.has("peers")) {
            json.getJSONArray("peers")
        } else {
            // Assume it's a single peer object
            JSONArray().apply { put(json) }
        }
        return importPeers(peersArray, persist)
    }
    
    fun exportToString(): String {
        return exportBootstrapPeers().toString(2)
    }
    
    fun importFromString(jsonString: String, persist: Boolean = true): Int {
        // Chooses array or object by the first non-blank character; malformed JSON throws out of
        // here, since only per-entry errors are caught further down.
        val trimmed = jsonString.trim()
        return if (trimmed.startsWith("[")) {
            // JSON array
            importPeers(JSONArray(trimmed), persist)
        } else {
            // JSON object
            importFromExport(JSONObject(trimmed), persist)
        }
    }
    
    /**
     * Resolving and then comparing names rejects ids that do not give a plain child file: "a/b"
     * resolves to a file named "b.json", which does not equal "a/b.json", so the result is null.
     */
    private fun peerFileFor(directory: Path, peerId: String): Path? {
        val fileName = "$peerId.json"
        val file = directory.resolve(fileName)
        return if (file.name == fileName) file else null
    }
    
    /**
     * Overwrites the peer's file with indented JSON and creates the directory first if needed.
     */
    private fun persistPeer(peer: BootstrapPeer) {
        if (peersDirectory == null) return
        val peerFile = peerFileFor(peersDirectory, peer.peerId) ?: return
        try {
            filesystem.createDirectories(peersDirectory)
            filesystem.sink(peerFile).buffer().use { sink ->
                sink.writeUtf8(peer.toJson().toString(2))
            }
        } catch (e: Exception) {
        }
    }
    
    private fun persistObservationLog() {
        if (peersDirectory == null) return
        try {
            filesystem.createDirectories(peersDirectory)
            val logFile = peersDirectory.resolve("observation-log.json")
            filesystem.sink(logFile).buffer().use { sink ->
                sink.writeUtf8(observationLog.toJson().toString(2))
            }
        } catch (e: Exception) {
        }
    }
    
    private fun loadPersistedPeers() {
        if (peersDirectory == null) return
        try {
            if (!filesystem.exists(peersDirectory)) return
            // The three side files share the directory and the .json suffix, so they are excluded
            // here to avoid parsing them as peers.
            filesystem.list(peersDirectory).filter {
                it.name.endsWith(".json") && 
                it.name != "observation-log.json" &&
                it.name != "direct-reachability.json" &&
                it.name != "first-seen-at.json"
            }.forEach { peerFile ->
                try {
                    val content = filesystem.source(peerFile).buffer().use { it.readUtf8() }
                    val json = JSONObject(content)
                    // Added without re-persisting, but still through addPeer, so merging, indexing
                    // and eviction apply to loaded peers too.
                    val peer = Libp2pPeer.fromJson(json)
                    // Loaded peers come from persistent storage - don't persist again
                    addPeer(peer, persist = false, replaceServices = false)
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
        }
    }
    
    private fun loadObservationLog() {
        if (peersDirectory == null) return
        try {
            val logFile = peersDirectory.resolve("observation-log.json")
            if (!filesystem.exists(logFile)) return
            val content = filesystem.source(logFile).buffer().use { it.readUtf8() }
            val json = JSONObject(content)
            // Records read from disk are handed to the live log, which starts empty with the
            // registry.
            val loaded = PeerObservationLog.fromJson(json, clock)
            observationLog.importRecords(loaded)
        } catch (e: Exception) {
        }
    }
    
    private fun persistDirectReachability() {
        if (peersDirectory == null) return
        try {
            filesystem.createDirectories(peersDirectory)
            val file = peersDirectory.resolve("direct-reachability.json")
            val json = JSONObject()
            // Writes every recorded id, whether or not it is still a registered peer.
            directReachability.forEach { (peerId, timestamp) ->
                json.put(peerId, timestamp)
            }
            filesystem.sink(file).buffer().use { sink ->
                sink.writeUtf8(json.toString(2))
            }
        } catch (e: Exception) {
        }
    }
    
    private fun loadDirectReachability() {
        if (peersDirectory == null) return
        try {
            val file = peersDirectory.resolve("direct-reachability.json")
            if (!filesystem.exists(file)) return
            val content = filesystem.source(file).buffer().use { it.readUtf8() }
            val json = JSONObject(content)
            // A value that is not a number throws, and the outer catch then skips every key not
            // yet read.
            json.keys().forEach { peerId ->
                directReachability[peerId] = json.getLong(peerId)
            }
        } catch (e: Exception) {
        }
    }
    
    private fun persistFirstSeenAt() {
        if (peersDirectory == null) return
        try {
            filesystem.createDirectories(peersDirectory)
            val file = peersDirectory.resolve("first-seen-at.json")
            val json = JSONObject()
            firstSeenAt.forEach { (peerId, timestamp) ->
                json.put(peerId, timestamp)
            }
            filesystem.sink(file).buffer().use { sink ->
                sink.writeUtf8(json.toString(2))
            }
        } catch (e: Exception) {
        }
    }
    
    private fun loadFirstSeenAt() {
        if (peersDirectory == null) return
        try {
            val file = peersDirectory.resolve("first-seen-at.json")
            if (!filesystem.exists(file)) return
            val content = filesystem.source(file).buffer().use { it.readUtf8() }
            val json = JSONObject(content)
            // Replaces the load-time stamps that addPeer set while loadPersistedPeers ran,
            // restoring the saved first-seen times.
            json.keys().forEach { peerId ->
                firstSeenAt[peerId] = json.getLong(peerId)
            }
        } catch (e: Exception) {
        }
    }
}
