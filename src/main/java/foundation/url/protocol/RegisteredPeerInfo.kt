package foundation.url.protocol

/**
 * Public client registration information.
 *
 * Safe to expose externally without runtime state (controller, stream).
 *
 * @property peerId Peer identifier
 * @property advertisedServices List of advertised services (queries/channels)
 * @property registeredAt When registration was received
 * @property expiresAt When registration expires
 */
data class RegisteredPeerInfo(
    val peerId: String,
    val advertisedServices: List<String>,
    val registeredAt: Long,
    val expiresAt: Long
)
