package foundation.url.protocol

import community.kotlin.clocks.simple.Clock
import community.kotlin.clocks.simple.SystemClock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * Routing Table
 *
 * Maintains routing information for multi-hop message forwarding.
 * Uses distance-vector routing with service-aware route selection.
 */
class RoutingTable(
    private val localPeerId: String,
    private val clock: Clock = SystemClock()
) {
    // Thread-safe access
    private val lock = ReentrantReadWriteLock()

    /**
     * Routing table entry
     */
    data class Route(
        val destination: String,           // Target peer ID
        val nextHop: String,               // Immediate neighbor to forward to
        val distance: Int,                 // Hop count (1 = direct neighbor)
        val services: List<String>,        // Services at destination
        val sequenceNumber: Long,          // Route freshness
        val lastUpdated: Long              // Timestamp
    ) {
        // The default threshold is 300,000 ms (5 minutes). A route last updated at t = 0 is still
        // fresh at exactly 300,000 and becomes stale at 300,001.
        fun isStale(currentTimeMs: Long, staleThresholdMs: Long = 300_000): Boolean {
            return currentTimeMs - lastUpdated > staleThresholdMs
        }
    }

    /**
     * Routes indexed by destination
     */
    private val routes = ConcurrentHashMap<String, Route>()

    /**
     * Service index: maps service identifier -> destinations
     * Enables fast service-aware routing
     */
    private val serviceIndex = ConcurrentHashMap<String, MutableSet<String>>()

    /**
     * All neighbor connections (directly reachable peers)
     */
    private val neighbors = ConcurrentHashMap<String, NeighborInfo>()

    // Local sequence number (incremented each time a distance vector is generated)
    private val localSequenceNumber = AtomicLong(clock.currentTimeMillis())

    /**
     * Holds the sender used for direct delivery. lastSeen is set only when the neighbor is added
     * or re-added.
     */
    data class NeighborInfo(
        val peerId: String,
        val controller: RelayMessageSender?,
        val lastSeen: Long
    )

    /**
     * Add or update a direct neighbor connection
     */
    fun addNeighbor(peerId: String, controller: RelayMessageSender?) {
        // This runs outside the write lock. The neighbor map and the route map can briefly
        // disagree, for example while the neighbor has no direct route yet.
        neighbors[peerId] = NeighborInfo(
            peerId = peerId,
            controller = controller,
            lastSeen = clock.currentTimeMillis()
        )

        // Add direct route to neighbor
        lock.write {
            // The services already known for this peer are kept, because a bare reconnect carries
            // no service list. A direct route replaces any longer route and sets the sequence
            // number to the current time.
            updateRoute(
                destination = peerId,
                nextHop = peerId,
                distance = 1,
                services = routes[peerId]?.services ?: emptyList(),
                sequenceNumber = clock.currentTimeMillis()
            )
        }
    }

    /**
     * Remove a neighbor and invalidate routes through it
     */
    fun removeNeighbor(peerId: String) {
        neighbors.remove(peerId)

        lock.write {
            // Invalidate all routes going through this neighbor
            val routesToRemove = routes.values.filter { it.nextHop == peerId }
            // A route is removed together with its service-index entries, so the index never
            // points at a destination that has no route. Routes learned from other neighbors are
            // left in place.
            routesToRemove.forEach { route ->
                routes.remove(route.destination)
                route.services.forEach { service ->
                    removeFromServiceIndex(service, route.destination)
                }
            }
        }
    }

    /**
     * Get controller for a directly connected neighbor
     */
    fun getNeighborController(peerId: String): RelayMessageSender? {
        return neighbors[peerId]?.controller
    }

    /**
     * Process incoming distance-vector update from a neighbor
     *
     * Implements Bellman-Ford algorithm:
     * - If new distance < current distance, update route
     * - If same distance but newer sequence number, update route
     */
    fun processDistanceVector(update: RelayProtocol.DistanceVector) {
        val fromPeerId = update.sourcePeerId

        // Don't process routes from ourselves
        if (fromPeerId == localPeerId) return

        lock.write {
            update.entries.forEach { entry ->
                // Skip routes to ourselves
                if (entry.destination == localPeerId) return@forEach

                // Example: a neighbor advertising distance 2 gives us distance 3 through that
                // neighbor. Its own self entry (distance 0) becomes a direct route at distance 1.
                val newDistance = entry.distance + 1  // Add 1 hop for getting to neighbor
                val existingRoute = routes[entry.destination]

                val shouldUpdate = when {
                    existingRoute == null -> true  // New destination
                    newDistance < existingRoute.distance -> true  // Better route
                    newDistance == existingRoute.distance &&
                        entry.sequenceNumber > existingRoute.sequenceNumber -> true  // Fresher route
                    // Accepts an equal-or-worse path when it comes from the current next hop with
                    // a newer sequence number, so a neighbor can report that its own path grew.
                    // Without this branch a route could only ever shorten, and a lengthened path
                    // would go on being used until it went stale.
                    existingRoute.nextHop == fromPeerId &&
                        entry.sequenceNumber > existingRoute.sequenceNumber -> true  // Route update from current next hop
                    else -> false
                }

                // The hop limit is checked after the +1, so an advertised distance of 15 is stored
                // as 16 and 16 is dropped. A route that fails this check leaves the existing route
                // untouched, even when it came from the current next hop.
                if (shouldUpdate && newDistance <= MAX_HOP_COUNT) {
                    updateRoute(
                        destination = entry.destination,
                        nextHop = fromPeerId,
                        distance = newDistance,
                        services = entry.services,
                        sequenceNumber = entry.sequenceNumber
                    )
                }
            }
        }
    }

    /**
     * Internal: Update or add a route
     */
    private fun updateRoute(
        destination: String,
        nextHop: String,
        distance: Int,
        services: List<String>,
        sequenceNumber: Long
    ) {
        // Remove from old service index
        routes[destination]?.let { oldRoute ->
            oldRoute.services.forEach { service ->
                removeFromServiceIndex(service, destination)
            }
        }

        // Create new route
        val route = Route(
            destination = destination,
            nextHop = nextHop,
            distance = distance,
            services = services,
            sequenceNumber = sequenceNumber,
            lastUpdated = clock.currentTimeMillis()
        )

        routes[destination] = route

        // Add to service index
        services.forEach { service ->
            serviceIndex.computeIfAbsent(service) { mutableSetOf() }.add(destination)
        }
    }

    /**
     * Internal: Remove destination from service index
     */
    private fun removeFromServiceIndex(service: String, destination: String) {
        serviceIndex[service]?.let { set ->
            set.remove(destination)
            // Clean up empty sets
            if (set.isEmpty()) {
                // The two-argument remove only deletes the mapping if it still holds this exact
                // set. This keeps it from dropping a set that computeIfAbsent has just put in
                // place.
                serviceIndex.remove(service, set)
            }
        }
    }

    /**
     * Get next hop for a destination
     *
     * @param destination Target peer ID
     * @return Next hop peer ID, or null if no route
     */
    fun getNextHop(destination: String): String? {
        // An entry here may already be stale; only canRoute and the service queries check
        // freshness.
        return lock.read {
            routes[destination]?.nextHop
        }
    }

    /**
     * Get route details for a destination
     */
    fun getRoute(destination: String): Route? {
        return lock.read {
            routes[destination]
        }
    }

    /**
     * Get all destinations that provide a specific service
     *
     * Returns routes sorted by distance (prefer closer = fewer hops).
     */
    fun getDestinationsForService(serviceIdentifier: String): List<Route> {
        val currentTime = clock.currentTimeMillis()

        // Stale routes stay in the index until pruned, so they are filtered out here. Entries with
        // no route are skipped by mapNotNull.
        return lock.read {
            val destinations = serviceIndex[serviceIdentifier] ?: emptySet()
            destinations
                .mapNotNull { routes[it] }
                .filter { !it.isStale(currentTime) }
                .sortedBy { it.distance }  // Prefer closer destinations
        }
    }

    /**
     * Find best route for a service (closest with fresh route)
     */
    fun findBestRouteForService(serviceIdentifier: String): Route? {
        // Returns null when no fresh route offers the service. Among routes of equal distance,
        // which one comes first follows the index's set iteration order.
        return getDestinationsForService(serviceIdentifier).firstOrNull()
    }

    /**
     * Check if a destination is reachable
     */
    fun canRoute(destination: String): Boolean {
        val currentTime = clock.currentTimeMillis()
        return lock.read {
            val route = routes[destination]
            route != null && !route.isStale(currentTime)
        }
    }

    /**
     * Generate distance-vector update for neighbors
     *
     * Advertises our routes (split horizon applied).
     *
     * @param excludeNeighbor Don't advertise routes learned from this neighbor (split horizon)
     * @return DistanceVector message to send
     */
    fun generateDistanceVector(excludeNeighbor: String? = null): RelayProtocol.DistanceVector {
        val currentTime = clock.currentTimeMillis()

        val entries = lock.read {
            // Stale routes are not advertised, so neighbors will not relearn paths that this table
            // is about to prune.
            routes.values
                .filter { !it.isStale(currentTime) }
                .filter { excludeNeighbor == null || it.nextHop != excludeNeighbor }  // Split horizon
                .map { route ->
                    RelayProtocol.DistanceVector.RoutingEntry(
                        destination = route.destination,
                        services = route.services,
                        distance = route.distance,
                        sequenceNumber = route.sequenceNumber
                    )
                }
        }

        // Add ourselves as destination (distance 0)
        val selfEntry = RelayProtocol.DistanceVector.RoutingEntry(
            destination = localPeerId,
            services = emptyList(),
            distance = 0,
            sequenceNumber = localSequenceNumber.incrementAndGet()
        )

        return RelayProtocol.DistanceVector(
            sourcePeerId = localPeerId,
            entries = listOf(selfEntry) + entries
        )
    }

    /**
     * Prune stale routes
     *
     * Removes routes that haven't been refreshed.
     */
    fun pruneStaleRoutes(staleThresholdMs: Long = 300_000) {
        val currentTime = clock.currentTimeMillis()

        lock.write {
            // A threshold passed here can differ from the fixed default used by the read paths. A
            // longer prune threshold leaves routes in the map that the queries already treat as
            // unreachable.
            val staleRoutes = routes.values.filter { it.isStale(currentTime, staleThresholdMs) }
            staleRoutes.forEach { route ->
                routes.remove(route.destination)
                route.services.forEach { service ->
                    removeFromServiceIndex(service, route.destination)
                }
            }
        }
    }

    /**
     * Get all current routes
     */
    fun getAllRoutes(): List<Route> {
        return lock.read {
            routes.values.toList()
        }
    }

    /**
     * Get all neighbors
     */
    fun getAllNeighbors(): List<NeighborInfo> {
        return neighbors.values.toList()
    }

    companion object {
        /**
         * Maximum acceptable hop count
         */
        const val MAX_HOP_COUNT = 16
    }
}
