package foundation.url.protocol

/**
 * Wraps a relay stream controller in a connection to the given bootstrap peer.
 */
internal class RelayConnectionFactory(private val peer: BootstrapPeer) : (RelayMessageSender) -> RelayConnection {
    override operator fun invoke(
        controller: RelayMessageSender
    ): RelayConnection = RelayConnection(peer.peerId, controller as RelayStreamController)
}
