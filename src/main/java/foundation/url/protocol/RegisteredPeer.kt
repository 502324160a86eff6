package foundation.url.protocol

import io.libp2p.core.Stream

/**
 * Client registration information.
 *
 * Includes relay-specific runtime state (controller, stream).
 *
 * @property peerId Peer identifier
 * @property advertisedServices List of advertised services (queries/channels)
 * @property multiaddresses List of multiaddresses
 * @property controller Relay message sender for sending messages
 * @property stream Raw libp2p stream
 * @property registeredAt When registration was received
 * @property lastKeepalive When last keepalive was received
 * @property expiresAt When registration expires
 */
internal data class RegisteredPeer(
    val peerId: String,
    val advertisedServices: List<String>,
    val multiaddresses: List<String>,
    val controller: RelayMessageSender,
    val stream: Stream,
    val registeredAt: Long,
    val lastKeepalive: Long,
    val expiresAt: Long
)
