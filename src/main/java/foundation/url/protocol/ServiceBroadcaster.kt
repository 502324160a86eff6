package foundation.url.protocol

/**
 * Interface for broadcasting service availability announcements.
 */
interface ServiceBroadcaster {
  /**
   * Broadcast service availability at the provided timestamp.
   *
   * @return Number of DHT nodes that acknowledged the announcement
   */
  fun broadcastAnnouncementAtTimestamp(
    serviceUrl: String,
    serviceIdentifier: String,
    providerPeerId: String,
    providerMultiaddresses: List<String>,
    stunAddresses: List<String>,
    turnServers: List<TurnServerInfo>,
    metadata: Map<String, String>,
    ttl: Int,
    timestamp: Long
  ): Int

  /**
   * Broadcast service availability to the network at the current time.
   *
   * @return Number of DHT nodes that acknowledged the announcement
   */
  fun broadcastAnnouncement(
    serviceUrl: String,
    serviceIdentifier: String,
    providerPeerId: String,
    providerMultiaddresses: List<String>,
    stunAddresses: List<String>,
    turnServers: List<TurnServerInfo>,
    metadata: Map<String, String>,
    ttl: Int
  ): Int = broadcastAnnouncementAtTimestamp(
    serviceUrl,
    serviceIdentifier,
    providerPeerId,
    providerMultiaddresses,
    stunAddresses,
    turnServers,
    metadata,
    ttl,
    System.currentTimeMillis()
  )

  /**
   * Broadcast service withdrawal at the provided timestamp.
   */
  fun broadcastWithdrawalAtTimestamp(
    serviceUrl: String,
    serviceIdentifier: String,
    providerPeerId: String,
    timestamp: Long
  )

  /**
   * Broadcast service withdrawal (service going offline).
   * Default implementation delegates to [broadcastWithdrawalAtTimestamp] with the current time.
   */
  fun broadcastWithdrawal(
    serviceUrl: String,
    serviceIdentifier: String,
    providerPeerId: String
  ) = broadcastWithdrawalAtTimestamp(serviceUrl, serviceIdentifier, providerPeerId, System.currentTimeMillis())
}
