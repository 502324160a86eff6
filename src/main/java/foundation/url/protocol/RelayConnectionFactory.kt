package foundation.url.protocol

/**
 * Generated from lambda in [RelayService.connectToRelay].
 */
internal class RelayConnectionFactory(private val peer: BootstrapPeer) : (RelayMessageSender) -> RelayConnection {
    override operator fun invoke(
        controller: RelayMessageSender
    ): RelayConnection = RelayConnection(peer.peerId, controller as RelayStreamController)
}
