package foundation.url.protocol

import org.json.JSONObject

/**
 * Interface for handling gossip callbacks from P2P network events.
 */
public interface GossipHandler {
    public fun onServiceAnnouncement(announcement: GossipProtocol.ServiceAnnouncement)
    public fun onServiceWithdrawal(withdrawal: GossipProtocol.ServiceWithdrawal)
    /**
     * Returns the services matching the query so they can be sent back to the querying peer.
     */
    public fun onServiceQuery(query: GossipProtocol.ServiceQuery): List<ServiceInfo>
    /**
     * Returns the peers to offer in answer to a peer-exchange request.
     */
    public fun onPeerExchangeRequest(): List<PeerInfo>
    public fun onPeersReceived(peers: List<PeerInfo>)

    /**
     * Called when a peer wants to register with a relay service.
     * Default implementation does nothing.
     */
    public fun onPeerRegisteredWithRelay(peer: PeerInfo) {}

    /**
     * Called when a peer sends a keepalive, so the TTL of their relay registration can be refreshed.
     * Default implementation does nothing.
     */
    public fun onPeerKeepaliveSuccess(peerId: String) {}

    /**
     * Called when a peer announcement is received.
     */
    public fun onPeerAnnouncement(announcement: GossipProtocol.PeerAnnouncement)

    /**
     * Called when a relay node announcement is received from the gossip network.
     */
    public fun onRelayAnnouncement(announcement: RelayProtocol.RelayAnnouncement) {}

    /**
     * Called when a relay node withdrawal is received from the gossip network.
     */
    public fun onRelayWithdrawal(withdrawal: RelayProtocol.RelayWithdrawal) {}

    /**
     * Called when a Tld-Resolver announcement is received from a TLD resolver peer.
     */
    public fun onTldResolverAnnouncement(announcement: GossipProtocol.TldResolverAnnouncement) {}

    /**
     * Called when a TLD-Resolver query is received from a peer.
     * Returns the list of TLD-Resolver peers this node knows about; empty by default.
     */
    public fun onTldResolverQuery(): List<GossipProtocol.TldResolverAnnouncement> = emptyList()

    /**
     * Called when a link-state advertisement is received from a peer.
     */
    public fun onLinkStateAdvertisement(advertisement: LinkStateAdvertisement) {}

    /**
     * Broadcast an already-serialized gossip message to all connected peers.
     *
     * @return The number of peers the message was queued to, or 0 if
     *   gossip is unavailable.
     */
    public fun broadcastGossipMessage(message: JSONObject): Int = 0
}
