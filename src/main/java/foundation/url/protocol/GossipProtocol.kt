/*
 * Defines the JSON messages exchanged over the gossip mesh and converts them to and from org.json
 * objects. Each message class writes its own "type" tag in toJson, and its companion fromJson
 * rebuilds it. parseMessage reads that tag and hands the object to the matching fromJson.
 * Announcements and withdrawals carry a messageId from nextMessageId and a hop budget ttl; a
 * forwarder checks shouldPropagate and relays the withDecrementedTtl copy. Queries, query
 * responses and peer exchanges have only an id, with no ttl.
 */
package foundation.url.protocol

import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gossip protocol messages for propagating information through the network.
 */
object GossipProtocol {

    const val PROTOCOL_ID = "/urlresolver-gossip/1.0.0"

    // Message types
    const val TYPE_SERVICE_ANNOUNCE = "service_announce"
    const val TYPE_SERVICE_WITHDRAW = "service_withdraw"
    const val TYPE_SERVICE_QUERY = "service_query"
    const val TYPE_SERVICE_QUERY_RESPONSE = "service_query_response"
    const val TYPE_PEER_EXCHANGE = "peer_exchange"
    const val TYPE_PEER_ANNOUNCE = "peer_announce"
    /**
     * No class in this object writes these two tags or the link-state tag; parseMessage only
     * routes them to RelayProtocol's and LinkStateAdvertisement's own fromJson.
     */
    const val TYPE_RELAY_ANNOUNCE = "relay_announce"
    const val TYPE_RELAY_WITHDRAW = "relay_withdraw"
    const val TYPE_TLD_RESOLVER_ANNOUNCE = "tld_resolver_announce"
    const val TYPE_LINK_STATE_ADVERTISEMENT = "link_state_advertisement"

    // Default message TTL (max hops through the mesh)
    const val DEFAULT_TTL = 7

    /**
     * One counter for the whole process. AtomicLong lets concurrent callers each get a distinct
     * increment without locking.
     */
    private val messageIdCounter = AtomicLong(0)

    /**
     * Generate a unique message ID.
     */
    fun nextMessageId(): String {
        // The IDs combine the wall-clock milliseconds with the counter, e.g. "gossip-5000-3" then
        // "gossip-5000-4" within the same millisecond. Within one process the counter suffix alone
        // keeps them distinct.
        return "gossip-${System.currentTimeMillis()}-${messageIdCounter.incrementAndGet()}"
    }

    /**
     * Service announcement - broadcast when a peer provides a URL service.
     */
    data class ServiceAnnouncement(
        val messageId: String,
        val serviceUrl: String,
        val serviceIdentifier: String,
        val providerPeerId: String,
        val providerMultiaddresses: List<String>,
        val stunAddresses: List<String> = emptyList(),
        val turnServers: List<TurnServerInfo> = emptyList(),
        val metadata: Map<String, String> = emptyMap(),
        val timestamp: Long = System.currentTimeMillis(),
        val ttl: Int = DEFAULT_TTL
    ) {
        /**
         * Lists become JSONArray values, each TURN server is nested through its own toJson, and
         * metadata becomes a JSONObject. fromJson reads these same keys back.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_SERVICE_ANNOUNCE)
            put("messageId", messageId)
            put("serviceUrl", serviceUrl)
            put("serviceIdentifier", serviceIdentifier)
            put("providerPeerId", providerPeerId)
            put("providerMultiaddresses", JSONArray(providerMultiaddresses))
            put("stunAddresses", JSONArray(stunAddresses))
            put("turnServers", JSONArray(turnServers.map { it.toJson() }))
            put("metadata", JSONObject(metadata))
            put("timestamp", timestamp)
            put("ttl", ttl)
        }

        /**
         * copy changes only ttl, so messageId and timestamp stay identical on every hop. Example:
         * 7 becomes 6; a copy made from ttl 1 has ttl 0, and that copy's shouldPropagate returns
         * false.
         */
        fun withDecrementedTtl(): ServiceAnnouncement = copy(ttl = ttl - 1)

        /**
         * A message is forwarded only while its remaining hop count is positive, so with
         * DEFAULT_TTL it travels at most 7 forwards.
         */
        fun shouldPropagate(): Boolean = ttl > 0

        companion object {
            /**
             * messageId, serviceUrl, serviceIdentifier, providerPeerId, providerMultiaddresses,
             * timestamp and ttl are required, and a missing one makes the getX call throw
             * JSONException. stunAddresses, turnServers and metadata are optional and come back as
             * empty collections when absent.
             */
            fun fromJson(json: JSONObject): ServiceAnnouncement {
                val multiaddrs = mutableListOf<String>()
                val jsonMultiaddrs = json.getJSONArray("providerMultiaddresses")
                for (i in 0 until jsonMultiaddrs.length()) {
                    multiaddrs.add(jsonMultiaddrs.getString(i))
                }

                val stunAddrs = mutableListOf<String>()
                val jsonStunAddrs = json.optJSONArray("stunAddresses")
                if (jsonStunAddrs != null) {
                    for (i in 0 until jsonStunAddrs.length()) {
                        stunAddrs.add(jsonStunAddrs.getString(i))
                    }
                }

                val turnServers = mutableListOf<TurnServerInfo>()
                val jsonTurnServers = json.optJSONArray("turnServers")
                if (jsonTurnServers != null) {
                    for (i in 0 until jsonTurnServers.length()) {
                        turnServers.add(TurnServerInfo.fromJson(jsonTurnServers.getJSONObject(i)))
                    }
                }

                val metadata = mutableMapOf<String, String>()
                val jsonMetadata = json.optJSONObject("metadata")
                if (jsonMetadata != null) {
                    // Every metadata value is read with getString, matching the Map<String,
                    // String> that toJson writes.
                    val keys = jsonMetadata.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        metadata[key] = jsonMetadata.getString(key)
                    }
                }

                return ServiceAnnouncement(
                    messageId = json.getString("messageId"),
                    serviceUrl = json.getString("serviceUrl"),
                    serviceIdentifier = json.getString("serviceIdentifier"),
                    providerPeerId = json.getString("providerPeerId"),
                    providerMultiaddresses = multiaddrs,
                    stunAddresses = stunAddrs,
                    turnServers = turnServers,
                    metadata = metadata,
                    timestamp = json.getLong("timestamp"),
                    ttl = json.getInt("ttl")
                )
            }
        }
    }

    /**
     * Service withdrawal - broadcast when a peer stops providing a service.
     */
    data class ServiceWithdrawal(
        val messageId: String,
        val serviceUrl: String,
        val serviceIdentifier: String,
        val providerPeerId: String,
        val timestamp: Long = System.currentTimeMillis(),
        val ttl: Int = DEFAULT_TTL
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_SERVICE_WITHDRAW)
            put("messageId", messageId)
            put("serviceUrl", serviceUrl)
            put("serviceIdentifier", serviceIdentifier)
            put("providerPeerId", providerPeerId)
            put("timestamp", timestamp)
            put("ttl", ttl)
        }

        /**
         * Same hop rule as ServiceAnnouncement: only ttl changes, and the withdrawal's messageId
         * is kept for every hop.
         */
        fun withDecrementedTtl(): ServiceWithdrawal = copy(ttl = ttl - 1)

        fun shouldPropagate(): Boolean = ttl > 0

        companion object {
            /**
             * All six fields are required. The constructor defaults are not used here, so
             * timestamp and ttl come from the sender's JSON.
             */
            fun fromJson(json: JSONObject) = ServiceWithdrawal(
                messageId = json.getString("messageId"),
                serviceUrl = json.getString("serviceUrl"),
                serviceIdentifier = json.getString("serviceIdentifier"),
                providerPeerId = json.getString("providerPeerId"),
                timestamp = json.getLong("timestamp"),
                ttl = json.getInt("ttl")
            )
        }
    }

    /**
     * Service query - request to find services by pattern.
     */
    data class ServiceQuery(
        val id: String,
        val servicePattern: String,
        val maxResults: Int = 10
    ) {
        /**
         * A query carries no messageId or ttl. Its id is the value a ServiceQueryResponse repeats.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_SERVICE_QUERY)
            put("id", id)
            put("servicePattern", servicePattern)
            put("maxResults", maxResults)
        }

        companion object {
            /**
             * maxResults is optional and falls back to 10, the same as the constructor default, so
             * both construction paths agree.
             */
            fun fromJson(json: JSONObject) = ServiceQuery(
                id = json.getString("id"),
                servicePattern = json.getString("servicePattern"),
                maxResults = json.optInt("maxResults", 10)
            )
        }
    }

    /**
     * Response to a service query.
     */
    data class ServiceQueryResponse(
        val id: String,
        val services: List<ServiceInfo>
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_SERVICE_QUERY_RESPONSE)
            put("id", id)
            // Each ServiceInfo is serialized through its own toJson into the "services" array.
            put("services", JSONArray(services.map { it.toJson() }))
        }

        companion object {
            fun fromJson(json: JSONObject): ServiceQueryResponse {
                val services = mutableListOf<ServiceInfo>()
                // The "services" array is required. An empty array gives an empty list, not an
                // error.
                val jsonServices = json.getJSONArray("services")
                for (i in 0 until jsonServices.length()) {
                    services.add(ServiceInfo.fromJson(jsonServices.getJSONObject(i)))
                }
                return ServiceQueryResponse(
                    id = json.getString("id"),
                    services = services
                )
            }
        }
    }

    /**
     * Peer exchange - share known peers with the network.
     */
    data class PeerExchange(
        val id: String,
        val peers: List<PeerInfo>,
        val isRequest: Boolean
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_PEER_EXCHANGE)
            put("id", id)
            put("peers", JSONArray(peers.map { it.toJson() }))
            // isRequest is written as a JSON boolean, and fromJson requires it with getBoolean.
            put("isRequest", isRequest)
        }

        companion object {
            fun fromJson(json: JSONObject): PeerExchange {
                val peers = mutableListOf<PeerInfo>()
                // "peers" is required. Each element must be an object that PeerInfo.fromJson can
                // parse, otherwise the whole message fails.
                val jsonPeers = json.getJSONArray("peers")
                for (i in 0 until jsonPeers.length()) {
                    peers.add(PeerInfo.fromJson(jsonPeers.getJSONObject(i)))
                }
                return PeerExchange(
                    id = json.getString("id"),
                    peers = peers,
                    isRequest = json.getBoolean("isRequest")
                )
            }
        }
    }

    /**
     * Peer announcement - broadcast a peer's addresses and advertised services.
     */
    data class PeerAnnouncement(
        val messageId: String,
        val peerId: String,
        val multiaddresses: List<String>,
        val advertisedServices: List<String>,
        val timestamp: Long = System.currentTimeMillis(),
        val ttl: Int = DEFAULT_TTL
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_PEER_ANNOUNCE)
            put("messageId", messageId)
            put("peerId", peerId)
            put("multiaddresses", JSONArray(multiaddresses))
            put("advertisedServices", JSONArray(advertisedServices))
            put("timestamp", timestamp)
            put("ttl", ttl)
        }

        fun withDecrementedTtl(): PeerAnnouncement = copy(ttl = ttl - 1)

        fun shouldPropagate(): Boolean = ttl > 0

        /**
         * The result drops messageId, timestamp and ttl, keeping only the peer's identity,
         * addresses and services.
         */
        fun toPeerInfo(): PeerInfo = PeerInfo(
            peerId = peerId,
            multiaddresses = multiaddresses,
            advertisedServices = advertisedServices
        )

        companion object {
            fun fromJson(json: JSONObject): PeerAnnouncement {
                val multiaddrs = mutableListOf<String>()
                val jsonMultiaddrs = json.getJSONArray("multiaddresses")
                for (i in 0 until jsonMultiaddrs.length()) {
                    multiaddrs.add(jsonMultiaddrs.getString(i))
                }

                val services = mutableListOf<String>()
                // A missing advertisedServices key is replaced with an empty JSONArray, so the
                // loop runs zero times. multiaddresses, by contrast, is required.
                val jsonServices = json.optJSONArray("advertisedServices") ?: JSONArray()
                for (i in 0 until jsonServices.length()) {
                    services.add(jsonServices.getString(i))
                }

                return PeerAnnouncement(
                    messageId = json.getString("messageId"),
                    peerId = json.getString("peerId"),
                    multiaddresses = multiaddrs,
                    advertisedServices = services,
                    timestamp = json.getLong("timestamp"),
                    ttl = json.getInt("ttl")
                )
            }

            // Starts a fresh broadcast: a new messageId, the current time and DEFAULT_TTL come
            // from the constructor defaults.
            fun fromPeerInfo(peerInfo: PeerInfo): PeerAnnouncement {
                return PeerAnnouncement(
                    messageId = nextMessageId(),
                    peerId = peerInfo.peerId,
                    multiaddresses = peerInfo.multiaddresses,
                    advertisedServices = peerInfo.advertisedServices
                )
            }
        }
    }

    /**
     * TLD resolver announcement - broadcast when a peer provides a TLD resolver service.
     */
    data class TldResolverAnnouncement(
        val messageId: String,
        val descriptor: SignedTldDescriptor,
        val timestamp: Long = System.currentTimeMillis(),
        val ttl: Int = DEFAULT_TTL
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_TLD_RESOLVER_ANNOUNCE)
            put("messageId", messageId)
            // The descriptor is nested as its own JSON object and parsed back through
            // SignedTldDescriptor.fromJson.
            put("descriptor", descriptor.toJson())
            put("timestamp", timestamp)
            put("ttl", ttl)
        }

        fun withDecrementedTtl(): TldResolverAnnouncement = copy(ttl = ttl - 1)

        fun shouldPropagate(): Boolean = ttl > 0

        companion object {
            fun fromJson(json: JSONObject) = TldResolverAnnouncement(
                messageId = json.getString("messageId"),
                descriptor = SignedTldDescriptor.fromJson(json.getJSONObject("descriptor")),
                timestamp = json.getLong("timestamp"),
                ttl = json.getInt("ttl")
            )

            /**
             * Like PeerAnnouncement.fromPeerInfo, this gives each call a new messageId with the
             * default timestamp and ttl.
             */
            fun fromDescriptor(descriptor: SignedTldDescriptor): TldResolverAnnouncement {
                return TldResolverAnnouncement(
                    messageId = nextMessageId(),
                    descriptor = descriptor
                )
            }
        }
    }

    /**
     * Parse a gossip message from JSON.
     */
    fun parseMessage(json: JSONObject): Any {
        // A missing "type" key throws JSONException here. An unrecognized value reaches the else
        // branch and throws IllegalArgumentException. The return type is Any, so callers must
        // check the concrete class with is or when.
        val type = json.getString("type")
        return when (type) {
            TYPE_SERVICE_ANNOUNCE -> ServiceAnnouncement.fromJson(json)
            TYPE_SERVICE_WITHDRAW -> ServiceWithdrawal.fromJson(json)
            TYPE_SERVICE_QUERY -> ServiceQuery.fromJson(json)
            TYPE_SERVICE_QUERY_RESPONSE -> ServiceQueryResponse.fromJson(json)
            TYPE_PEER_EXCHANGE -> PeerExchange.fromJson(json)
            TYPE_PEER_ANNOUNCE -> PeerAnnouncement.fromJson(json)
            // Both relay types use the RelayProtocol classes' fromJson, so their fields are
            // checked there and not in this object.
            TYPE_RELAY_ANNOUNCE -> RelayProtocol.RelayAnnouncement.fromJson(json)
            TYPE_RELAY_WITHDRAW -> RelayProtocol.RelayWithdrawal.fromJson(json)
            TYPE_TLD_RESOLVER_ANNOUNCE -> TldResolverAnnouncement.fromJson(json)
            TYPE_LINK_STATE_ADVERTISEMENT -> LinkStateAdvertisement.fromJson(json)
            else -> throw IllegalArgumentException("Unknown gossip message type: $type")
        }
    }
}
