/*
 * Defines the JSON wire format for a relay protocol: twelve message kinds, each an immutable data
 * class that writes itself with toJson and rebuilds itself with a companion fromJson. Every toJson
 * writes a "type" field taken from the TYPE_ constants, and parseMessage reads that field to pick
 * which fromJson runs. Adding a message kind therefore needs a constant, a toJson that writes it
 * and a branch in parseMessage. Announcements and withdrawals carry a ttl and relay requests a
 * hopLimit, each lowered by returning a copy rather than mutating. The only shared mutable state
 * is the atomic counter behind nextMessageId.
 */
package foundation.url.protocol

import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

object RelayProtocol {
    const val PROTOCOL_ID = "/urlresolver-relay/1.0.0"

    /**
     * These strings are written under the "type" key by each toJson and matched in parseMessage,
     * so changing one stops messages that still carry the old string from parsing.
     */
    const val TYPE_RELAY_ANNOUNCE = "relay_announce"
    const val TYPE_RELAY_WITHDRAW = "relay_withdraw"
    const val TYPE_RELAY_REGISTER = "relay_register"
    const val TYPE_RELAY_REGISTER_ACK = "relay_register_ack"
    const val TYPE_RELAY_UNREGISTER = "relay_unregister"
    const val TYPE_RELAY_REQUEST = "relay_request"
    const val TYPE_RELAY_RESPONSE = "relay_response"
    const val TYPE_RELAY_PING = "relay_ping"
    const val TYPE_RELAY_PONG = "relay_pong"
    const val TYPE_RELAY_KEEPALIVE = "relay_keepalive"
    const val TYPE_RELAY_PEER_LIST = "relay_peer_list"
    const val TYPE_DISTANCE_VECTOR = "distance_vector"

    /**
     * Starting ttl for announcements and withdrawals; if a handler decrements before each forward
     * and checks shouldPropagate, a message starting at 7 can be passed on seven times before its
     * ttl reaches 0.
     */
    const val DEFAULT_TTL = 7
    /**
     * Also the fallback for maxClients when an announcement's JSON lacks that field.
     */
    const val DEFAULT_MAX_CLIENTS = 100
    const val DEFAULT_KEEPALIVE_INTERVAL_MS = 15000L
    /**
     * Added to the current time to form a RelayRegisterAck's default expiresAt, so an ack built at
     * time T expires at T + 60000 ms.
     */
    const val DEFAULT_REGISTRATION_TIMEOUT_MS = 60000L

    /**
     * Shared by every caller in the process; AtomicLong gives concurrent nextMessageId calls
     * distinct values without locking.
     */
    private val messageIdCounter = AtomicLong(0)

    /**
     * The millisecond prefix alone can repeat when two ids are made in the same millisecond, so
     * the counter suffix separates them. The first two calls in a process end in -1 and -2.
     * Uniqueness holds only within one process, because the counter starts at 0 again on each
     * start.
     */
    fun nextMessageId(): String = "relay-${System.currentTimeMillis()}-${messageIdCounter.incrementAndGet()}"

    /**
     * A peer's announcement of its addresses and client load; maxClients and currentClients feed
     * hasCapacity, and ttl bounds how far the message spreads.
     */
    data class RelayAnnouncement(
        val messageId: String,
        val peerId: String,
        val multiaddresses: List<String>,
        val maxClients: Int = DEFAULT_MAX_CLIENTS,
        val currentClients: Int = 0,
        val metadata: Map<String, String> = emptyMap(),
        val timestamp: Long = System.currentTimeMillis(),
        val ttl: Int = DEFAULT_TTL
    ) {
        /**
         * The list and map are wrapped in JSONArray and JSONObject so they nest as JSON structures
         * instead of being written as strings.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_RELAY_ANNOUNCE)
            put("messageId", messageId)
            put("peerId", peerId)
            put("multiaddresses", JSONArray(multiaddresses))
            put("maxClients", maxClients)
            put("currentClients", currentClients)
            put("metadata", JSONObject(metadata))
            put("timestamp", timestamp)
            put("ttl", ttl)
        }

        /**
         * Returns a new announcement and leaves the received one unchanged, so a handler can keep
         * the original while forwarding the lowered copy.
         */
        fun withDecrementedTtl(): RelayAnnouncement = copy(ttl = ttl - 1)
        /**
         * For a ttl of 1, withDecrementedTtl gives 0, and this returns false for that copy.
         */
        fun shouldPropagate(): Boolean = ttl > 0
        /**
         * Strict comparison: with maxClients 100, 99 current clients still has room but 100 does
         * not, and maxClients 0 never has room.
         */
        fun hasCapacity(): Boolean = currentClients < maxClients

        companion object {
            /**
             * messageId, peerId, multiaddresses, timestamp and ttl are required, and a missing one
             * makes the org.json getter throw JSONException. The constructor defaults for
             * timestamp and ttl are not used here. maxClients and currentClients fall back to
             * their defaults, and an absent metadata object leaves the map empty.
             */
            fun fromJson(json: JSONObject): RelayAnnouncement {
                val multiaddrs = mutableListOf<String>()
                val addrsArray = json.getJSONArray("multiaddresses")
                for (i in 0 until addrsArray.length()) {
                    multiaddrs.add(addrsArray.getString(i))
                }

                val metadata = mutableMapOf<String, String>()
                val metadataObj = json.optJSONObject("metadata")
                metadataObj?.keys()?.forEach { key ->
                    metadata[key] = metadataObj.getString(key)
                }

                return RelayAnnouncement(
                    messageId = json.getString("messageId"),
                    peerId = json.getString("peerId"),
                    multiaddresses = multiaddrs,
                    maxClients = json.optInt("maxClients", DEFAULT_MAX_CLIENTS),
                    currentClients = json.optInt("currentClients", 0),
                    metadata = metadata,
                    timestamp = json.getLong("timestamp"),
                    ttl = json.getInt("ttl")
                )
            }
        }
    }

    /**
     * Carries only identity, timestamp and ttl, and lowers and checks ttl the same way
     * RelayAnnouncement does.
     */
    data class RelayWithdrawal(
        val messageId: String,
        val peerId: String,
        val timestamp: Long = System.currentTimeMillis(),
        val ttl: Int = DEFAULT_TTL
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_RELAY_WITHDRAW)
            put("messageId", messageId)
            put("peerId", peerId)
            put("timestamp", timestamp)
            put("ttl", ttl)
        }

        fun withDecrementedTtl(): RelayWithdrawal = copy(ttl = ttl - 1)
        fun shouldPropagate(): Boolean = ttl > 0

        companion object {
            /**
             * All four fields are required; unlike the constructor, parsing supplies no default
             * timestamp or ttl.
             */
            fun fromJson(json: JSONObject): RelayWithdrawal = RelayWithdrawal(
                messageId = json.getString("messageId"),
                peerId = json.getString("peerId"),
                timestamp = json.getLong("timestamp"),
                ttl = json.getInt("ttl")
            )
        }
    }

    /**
     * A registration request whose requestId is the same kind of field a RelayRegisterAck carries.
     * Services, addresses and metadata may be empty.
     */
    data class RelayRegister(
        val requestId: String,
        val peerId: String,
        val advertisedServices: List<String> = emptyList(),
        val multiaddresses: List<String> = emptyList(),
        val metadata: Map<String, String> = emptyMap(),
        val timestamp: Long = System.currentTimeMillis()
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_RELAY_REGISTER)
            put("requestId", requestId)
            put("peerId", peerId)
            put("advertisedServices", JSONArray(advertisedServices))
            put("multiaddresses", JSONArray(multiaddresses))
            put("metadata", JSONObject(metadata))
            put("timestamp", timestamp)
        }

        companion object {
            /**
             * Unlike RelayAnnouncement.fromJson, a missing list here becomes an empty list instead
             * of an exception. Only requestId, peerId and timestamp are required.
             */
            fun fromJson(json: JSONObject): RelayRegister {
                val services = mutableListOf<String>()
                val servicesArray = json.optJSONArray("advertisedServices")
                if (servicesArray != null) {
                    for (i in 0 until servicesArray.length()) {
                        services.add(servicesArray.getString(i))
                    }
                }

                val multiaddrs = mutableListOf<String>()
                val multiaddrsArray = json.optJSONArray("multiaddresses")
                if (multiaddrsArray != null) {
                    for (i in 0 until multiaddrsArray.length()) {
                        multiaddrs.add(multiaddrsArray.getString(i))
                    }
                }

                val metadata = mutableMapOf<String, String>()
                val metadataObj = json.optJSONObject("metadata")
                metadataObj?.keys()?.forEach { key ->
                    metadata[key] = metadataObj.getString(key)
                }

                return RelayRegister(
                    requestId = json.getString("requestId"),
                    peerId = json.getString("peerId"),
                    advertisedServices = services,
                    multiaddresses = multiaddrs,
                    metadata = metadata,
                    timestamp = json.getLong("timestamp")
                )
            }
        }
    }

    /**
     * Reports the outcome of a registration with a success flag and an optional errorMessage.
     * expiresAt defaults to the creation time plus DEFAULT_REGISTRATION_TIMEOUT_MS.
     */
    data class RelayRegisterAck(
        val requestId: String,
        val success: Boolean,
        val relayPeerId: String,
        val errorMessage: String? = null,
        val expiresAt: Long = System.currentTimeMillis() + DEFAULT_REGISTRATION_TIMEOUT_MS
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_RELAY_REGISTER_ACK)
            put("requestId", requestId)
            put("success", success)
            put("relayPeerId", relayPeerId)
            // The key is left out when there is no error, and fromJson's optString fallback of
            // null turns its absence back into null.
            if (errorMessage != null) {
                put("errorMessage", errorMessage)
            }
            put("expiresAt", expiresAt)
        }

        companion object {
            /**
             * expiresAt falls back to 0 rather than the constructor's now-plus-timeout default. An
             * ack without that field therefore has an expiry in the past for any comparison with
             * the current time.
             */
            fun fromJson(json: JSONObject): RelayRegisterAck = RelayRegisterAck(
                requestId = json.getString("requestId"),
                success = json.getBoolean("success"),
                relayPeerId = json.getString("relayPeerId"),
                errorMessage = json.optString("errorMessage", null),
                expiresAt = json.optLong("expiresAt", 0)
            )
        }
    }

    /**
     * Has no timestamp, and both fields are required when parsing.
     */
    data class RelayUnregister(
        val requestId: String,
        val peerId: String
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_RELAY_UNREGISTER)
            put("requestId", requestId)
            put("peerId", peerId)
        }

        companion object {
            fun fromJson(json: JSONObject): RelayUnregister = RelayUnregister(
                requestId = json.getString("requestId"),
                peerId = json.getString("peerId")
            )
        }
    }

    /**
     * Carries a payload from sourcePeerId to targetPeerId, optionally split into chunks.
     * transferId, chunkSeq and totalChunks place one chunk in a transfer, and their defaults of
     * "", 0 and 1 describe a single unchunked message. hopLimit bounds forwarding.
     */
    data class RelayRequest(
        val requestId: String,
        val sourcePeerId: String,
        val targetPeerId: String,
        val payload: String,
        val path: String = "",
        val headers: Map<String, String> = emptyMap(),
        val timestamp: Long = System.currentTimeMillis(),
        val transferId: String = "",
        val chunkSeq: Int = 0,
        val totalChunks: Int = 1,
        val hopLimit: Int = DEFAULT_RELAY_REQUEST_HOP_LIMIT
    ) {
        /**
         * Every field is written, including empty defaults, so a round trip through fromJson
         * reproduces the same values.
         */
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_RELAY_REQUEST)
            put("requestId", requestId)
            put("sourcePeerId", sourcePeerId)
            put("targetPeerId", targetPeerId)
            put("payload", payload)
            put("path", path)
            put("headers", JSONObject(headers))
            put("timestamp", timestamp)
            put("transferId", transferId)
            put("chunkSeq", chunkSeq)
            put("totalChunks", totalChunks)
            put("hopLimit", hopLimit)
        }

        /**
         * Returns a copy with the limit lowered by one; this class neither checks nor clamps the
         * result, so the caller decides when forwarding stops.
         */
        fun withDecrementedHopLimit(): RelayRequest = copy(hopLimit = hopLimit - 1)

        companion object {
            // requestId, both peer ids, payload and timestamp are required. The remaining
            // fallbacks match the constructor defaults, so a message without chunk fields parses
            // as chunk 0 of 1 with an empty transferId.
            fun fromJson(json: JSONObject): RelayRequest {
                val headers = mutableMapOf<String, String>()
                val headersObj = json.optJSONObject("headers")
                headersObj?.keys()?.forEach { key ->
                    headers[key] = headersObj.getString(key)
                }

                return RelayRequest(
                    requestId = json.getString("requestId"),
                    sourcePeerId = json.getString("sourcePeerId"),
                    targetPeerId = json.getString("targetPeerId"),
                    payload = json.getString("payload"),
                    path = json.optString("path", ""),
                    headers = headers,
                    timestamp = json.getLong("timestamp"),
                    transferId = json.optString("transferId", ""),
                    chunkSeq = json.optInt("chunkSeq", 0),
                    totalChunks = json.optInt("totalChunks", 1),
                    hopLimit = json.optInt("hopLimit", DEFAULT_RELAY_REQUEST_HOP_LIMIT)
                )
            }
        }
    }

    /**
     * Mirrors RelayRequest's requestId and peer id fields. success defaults to true, errorMessage
     * is set only on failure, and chunkAck defaults to false.
     */
    data class RelayResponse(
        val requestId: String,
        val sourcePeerId: String,
        val targetPeerId: String,
        val payload: String,
        val success: Boolean = true,
        val errorMessage: String? = null,
        val timestamp: Long = System.currentTimeMillis(),
        val chunkAck: Boolean = false
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_RELAY_RESPONSE)
            put("requestId", requestId)
            put("sourcePeerId", sourcePeerId)
            put("targetPeerId", targetPeerId)
            put("payload", payload)
            put("success", success)
            // Omitted when null, matching the optString fallback of null in fromJson.
            if (errorMessage != null) {
                put("errorMessage", errorMessage)
            }
            put("timestamp", timestamp)
            put("chunkAck", chunkAck)
        }

        companion object {
            /**
             * success falls back to true when absent, so only an explicit false marks a failure.
             * payload and timestamp are still required, even for error responses.
             */
            fun fromJson(json: JSONObject): RelayResponse = RelayResponse(
                requestId = json.getString("requestId"),
                sourcePeerId = json.getString("sourcePeerId"),
                targetPeerId = json.getString("targetPeerId"),
                payload = json.getString("payload"),
                success = json.optBoolean("success", true),
                errorMessage = json.optString("errorMessage", null),
                timestamp = json.getLong("timestamp"),
                chunkAck = json.optBoolean("chunkAck", false)
            )

            /**
             * Builds a failed response with an empty payload, the current time and chunkAck false.
             * The peer ids are stored in the order they are passed.
             */
            fun error(requestId: String, sourcePeerId: String, targetPeerId: String, errorMessage: String) = RelayResponse(
                requestId = requestId,
                sourcePeerId = sourcePeerId,
                targetPeerId = targetPeerId,
                payload = "",
                success = false,
                errorMessage = errorMessage
            )
        }
    }

    /**
     * A probe whose timestamp is later echoed back by RelayPong.fromPing.
     */
    data class RelayPing(
        val id: String,
        val timestamp: Long = System.currentTimeMillis()
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_RELAY_PING)
            put("id", id)
            put("timestamp", timestamp)
        }

        companion object {
            fun fromJson(json: JSONObject): RelayPing = RelayPing(
                id = json.getString("id"),
                timestamp = json.getLong("timestamp")
            )
        }
    }

    data class RelayPong(
        val id: String,
        val originalTimestamp: Long,
        val timestamp: Long = System.currentTimeMillis()
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_RELAY_PONG)
            put("id", id)
            put("originalTimestamp", originalTimestamp)
            put("timestamp", timestamp)
        }

        /**
         * Subtracts the echoed ping time from this pong's own timestamp: a ping stamped 1000
         * answered by a pong stamped 1250 gives 250. Each stamp comes from the clock of whichever
         * process created that object.
         */
        fun calculateLatencyMs(): Long = timestamp - originalTimestamp

        companion object {
            /**
             * originalTimestamp is required, but a missing timestamp is filled with the time of
             * parsing, so calculateLatencyMs then measures up to the moment the pong was parsed.
             */
            fun fromJson(json: JSONObject): RelayPong = RelayPong(
                id = json.getString("id"),
                originalTimestamp = json.getLong("originalTimestamp"),
                timestamp = json.optLong("timestamp", System.currentTimeMillis())
            )

            /**
             * Copies the ping's id and timestamp into the reply; the pong's own timestamp is taken
             * when fromPing runs.
             */
            fun fromPing(ping: RelayPing): RelayPong = RelayPong(
                id = ping.id,
                originalTimestamp = ping.timestamp
            )
        }
    }

    /**
     * Both fields are written and both are required when parsing.
     */
    data class RelayKeepalive(
        val peerId: String,
        val timestamp: Long = System.currentTimeMillis()
    ) {
        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_RELAY_KEEPALIVE)
            put("peerId", peerId)
            put("timestamp", timestamp)
        }

        companion object {
            fun fromJson(json: JSONObject): RelayKeepalive = RelayKeepalive(
                peerId = json.getString("peerId"),
                timestamp = json.getLong("timestamp")
            )
        }
    }

    /**
     * A list of peers, each with addresses and services; relayPeerId defaults to empty and is
     * parsed with the same empty fallback.
     */
    data class RelayPeerList(
        val peers: List<PeerListEntry>,
        val relayPeerId: String = ""
    ) {
        data class PeerListEntry(
            val peerId: String,
            val multiaddresses: List<String>,
            val advertisedServices: List<String>
        ) {
            fun toJson(): JSONObject = JSONObject().apply {
                put("peerId", peerId)
                put("multiaddresses", JSONArray(multiaddresses))
                put("advertisedServices", JSONArray(advertisedServices))
            }
        }

        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_RELAY_PEER_LIST)
            put("relayPeerId", relayPeerId)
            put("peers", JSONArray(peers.map { it.toJson() }))
        }

        companion object {
            /**
             * Parsing is lenient: a missing peers array, or missing lists inside an entry, give
             * empty lists. Only each entry's peerId is required, and an element that is not an
             * object makes getJSONObject throw.
             */
            fun fromJson(json: JSONObject): RelayPeerList {
                val peersArray = json.optJSONArray("peers") ?: JSONArray()
                val peers = (0 until peersArray.length()).map { i ->
                    val peerJson = peersArray.getJSONObject(i)

                    val multiaddrsArray = peerJson.optJSONArray("multiaddresses") ?: JSONArray()
                    val multiaddrs = (0 until multiaddrsArray.length()).map { multiaddrsArray.getString(it) }

                    val servicesArray = peerJson.optJSONArray("advertisedServices") ?: JSONArray()
                    val services = (0 until servicesArray.length()).map { servicesArray.getString(it) }

                    PeerListEntry(
                        peerId = peerJson.getString("peerId"),
                        multiaddresses = multiaddrs,
                        advertisedServices = services
                    )
                }

                return RelayPeerList(
                    peers = peers,
                    relayPeerId = json.optString("relayPeerId", "")
                )
            }
        }
    }

    /**
     * A set of routing entries sent by sourcePeerId. Each entry gives a destination, its services,
     * a distance and a sequence number.
     */
    data class DistanceVector(
        val sourcePeerId: String,
        val entries: List<RoutingEntry>,
        val timestamp: Long = System.currentTimeMillis()
    ) {
        data class RoutingEntry(
            val destination: String,
            val services: List<String> = emptyList(),
            val distance: Int,
            val sequenceNumber: Long = 0
        ) {
            fun toJson(): JSONObject = JSONObject().apply {
                put("destination", destination)
                put("services", JSONArray(services))
                put("distance", distance)
                put("sequenceNumber", sequenceNumber)
            }

            companion object {
                /**
                 * destination and distance are required. services defaults to empty and
                 * sequenceNumber to 0, so an entry sent without a sequence number parses as 0.
                 */
                fun fromJson(json: JSONObject): RoutingEntry {
                    val servicesArray = json.optJSONArray("services") ?: JSONArray()
                    val services = (0 until servicesArray.length()).map { servicesArray.getString(it) }

                    return RoutingEntry(
                        destination = json.getString("destination"),
                        services = services,
                        distance = json.getInt("distance"),
                        sequenceNumber = json.optLong("sequenceNumber", 0)
                    )
                }
            }
        }

        fun toJson(): JSONObject = JSONObject().apply {
            put("type", TYPE_DISTANCE_VECTOR)
            put("sourcePeerId", sourcePeerId)
            put("entries", JSONArray(entries.map { it.toJson() }))
            put("timestamp", timestamp)
        }

        companion object {
            /**
             * A missing entries array gives an empty vector, and a missing timestamp takes the
             * time of parsing; sourcePeerId is required.
             */
            fun fromJson(json: JSONObject): DistanceVector {
                val entriesArray = json.optJSONArray("entries") ?: JSONArray()
                val entries = (0 until entriesArray.length()).map { RoutingEntry.fromJson(entriesArray.getJSONObject(it)) }

                return DistanceVector(
                    sourcePeerId = json.getString("sourcePeerId"),
                    entries = entries,
                    timestamp = json.optLong("timestamp", System.currentTimeMillis())
                )
            }
        }
    }

    /**
     * Each of the twelve TYPE_ constants has one branch. The result is typed Any, so callers must
     * check the concrete class, for example with when and is, before use. A missing type key
     * throws JSONException from getString, and an unknown value throws IllegalArgumentException
     * naming it. Exceptions from the chosen fromJson propagate unchanged.
     */
    fun parseMessage(json: JSONObject): Any {
        return when (json.getString("type")) {
            TYPE_RELAY_ANNOUNCE -> RelayAnnouncement.fromJson(json)
            TYPE_RELAY_WITHDRAW -> RelayWithdrawal.fromJson(json)
            TYPE_RELAY_REGISTER -> RelayRegister.fromJson(json)
            TYPE_RELAY_REGISTER_ACK -> RelayRegisterAck.fromJson(json)
            TYPE_RELAY_UNREGISTER -> RelayUnregister.fromJson(json)
            TYPE_RELAY_REQUEST -> RelayRequest.fromJson(json)
            TYPE_RELAY_RESPONSE -> RelayResponse.fromJson(json)
            TYPE_RELAY_PING -> RelayPing.fromJson(json)
            TYPE_RELAY_PONG -> RelayPong.fromJson(json)
            TYPE_RELAY_KEEPALIVE -> RelayKeepalive.fromJson(json)
            TYPE_RELAY_PEER_LIST -> RelayPeerList.fromJson(json)
            TYPE_DISTANCE_VECTOR -> DistanceVector.fromJson(json)
            else -> throw IllegalArgumentException("Unknown relay message type: ${json.getString("type")}")
        }
    }
}
