package foundation.url.protocol

import org.json.JSONObject

/**
 * Represents an active service registration.
 * Use [AutoCloseable.close] to unregister the service.
 */
interface ServiceRegistration : AutoCloseable {

    /**
     * The service URL.
     */
    val serviceUrl: String

    /**
     * The service identifier.
     */
    val serviceIdentifier: String

    /**
     * The peer ID of this service provider.
     */
    val peerId: String

    /**
     * The multiaddresses where this service is reachable.
     */
    val multiaddresses: List<String>

    /**
     * Whether this registration is still active.
     */
    val isActive: Boolean

    /**
     * Number of requests handled by this service.
     */
    val requestCount: Long

    /**
     * Number of peers the service was announced to.
     */
    val announcedToPeerCount: Int

    /**
     * Whether this registration accepts connections from any address.
     */
    val isGlobal: Boolean

    /**
     * Unregisters the service and cleans up resources.
     */
    fun unregister()

    /**
     * Re-announces this service to the network immediately.
     */
    fun reannounce()

    /**
     * Closing is unregistering, so use blocks and other AutoCloseable handling release the
     * registration.
     */
    override fun close() = unregister()
}

/**
 * Validates that an outbound server push carries a non-empty custom `type` field
 * and not one of the reserved transport types.
 *
 * The client's reader correlates inbound frames by (`type` + `id`), so a server push
 * reusing a reserved type could be routed to an in-flight RPC's or control call's waiter.
 */
fun validatePushableFrame(frame: JSONObject) {
    // A missing type and a type explicitly set to an empty string both become "" and are rejected
    // together below.
    val type = frame.optString("type", "")
    // Sorted only so the error messages list reserved types in a stable order.
    val reservedSorted = Libp2pRpcProtocol.RESERVED_MESSAGE_TYPES.sorted()
    if (type.isEmpty()) {
        throw IllegalArgumentException(
            "Cannot push a server-initiated frame without a non-empty \"type\" field: a push frame must carry a custom type the client dispatches on, and it must not be one of the reserved transport types $reservedSorted (which the client's reader correlates by type+id, so reusing one could spoof an in-flight RPC response or control frame)."
        )
    }
    // The check is an exact, case-sensitive match, so only the literal reserved names are refused.
    if (Libp2pRpcProtocol.RESERVED_MESSAGE_TYPES.contains(type)) {
        throw IllegalArgumentException(
            "Cannot push a server-initiated frame with the reserved transport type \"$type\": a push frame must carry a custom type distinct from the reserved transport types $reservedSorted (the client's reader correlates these by type+id, so a push reusing \"$type\" could spoof an in-flight RPC response or control frame at the client)."
        )
    }
}
