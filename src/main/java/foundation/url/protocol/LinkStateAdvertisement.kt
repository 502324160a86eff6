/*
 * Holds one peer's advertisement of its direct neighbor links, with a sequence number, creation
 * time and lifetime. It is checked when built and converted to and from JSON. fromJson reads and
 * checks the required fields, builds each Link through Link.fromJson, and passes the result to the
 * constructor, so the init checks run on parsed data too. Expiry is measured against a clock value
 * the caller passes in.
 */
package foundation.url.protocol

import org.json.JSONArray
import org.json.JSONObject

/**
 * Link-State Advertisement for distributed routing.
 * 
 * Describes a peer's direct links to other peers.
 */
data class LinkStateAdvertisement(
    /** Peer ID of the advertising peer */
    val originPeerId: String,
    
    /** Sequence number of this advertisement */
    val sequenceNumber: Long,
    
    /** Direct links to neighboring peers */
    val links: List<Link>,
    
    /** When this LSA was created (Unix ms) */
    val timestampMs: Long = System.currentTimeMillis(),
    
    /** Time-to-live for this advertisement in milliseconds.
     *  After this duration from [timestampMs], the advertisement is expired.
     */
    val ttlMs: Long = DEFAULT_LSA_TTL_MS
) {
    /**
     * These checks run for every construction, including copy(), so no instance can hold a blank
     * origin, a negative sequence number or a non-positive ttl.
     */
    init {
        require(originPeerId.isNotBlank()) {
            "Invalid link-state advertisement origin: originPeerId must not be blank."
        }
        require(sequenceNumber >= 0) {
            "Invalid link-state advertisement from '$originPeerId': sequenceNumber was $sequenceNumber, but it must be non-negative."
        }
        require(ttlMs > 0) {
            "Invalid link-state advertisement from '$originPeerId': ttlMs was $ttlMs, but it must be positive."
        }
    }

    /**
     * Check if this LSA has expired at [nowMs].
     */
    fun isExpired(nowMs: Long): Boolean {
        // Example: with timestampMs 1_000 and ttlMs 300_000, nowMs 301_000 gives age 300_000 and
        // counts as expired, while 300_999 does not. A nowMs earlier than timestampMs gives a
        // negative age, which is never expired.
        val ageMs = nowMs - timestampMs
        return ageMs >= ttlMs
    }
    
    /**
     * Serialize to JSON for transmission.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("type", "link_state_advertisement")
            put("originPeerId", originPeerId)
            put("sequenceNumber", sequenceNumber)
            // Links are written in list order, and fromJson reads them back in the same order.
            put("links", JSONArray(links.map { it.toJson() }))
            put("timestampMs", timestampMs)
            put("ttlMs", ttlMs)
        }
    }
    
    /**
     * One directed edge from the origin to a neighbor, with a strictly positive cost.
     */
    data class Link(
        /** Peer ID of the neighbor */
        val peerId: String,
        
        /** Cost to reach this neighbor */
        val cost: Long
    ) {
        init {
            require(peerId.isNotBlank()) {
                "Invalid link-state link peer ID: peer ID must not be blank."
            }
            require(cost > 0) {
                "Invalid link-state link cost for peer '$peerId': cost was $cost, but link costs must be positive."
            }
        }

        fun toJson(): JSONObject {
            return JSONObject().apply {
                put("peerId", peerId)
                put("cost", cost)
            }
        }
        
        companion object {
            fun fromJson(json: JSONObject): Link {
                val peerId = json.optString("peerId", "")
                // Long.MIN_VALUE is the default, so a missing or non-numeric cost fails the
                // positive-cost check below instead of being taken as zero.
                val cost = json.optLong("cost", Long.MIN_VALUE)

                // These repeat the constructor's checks, but fire first with messages that name
                // the JSON field.
                require(peerId.isNotBlank()) {
                    "Invalid link-state link JSON: field 'peerId' was blank or missing, but every link must name a peer."
                }
                require(cost > 0) {
                    "Invalid link-state link JSON for peer '$peerId': field 'cost' was $cost, but link costs must be positive."
                }
                return Link(peerId = peerId, cost = cost)
            }
        }
    }
    
    companion object {
        /**
         * Default LSA time-to-live in milliseconds.
         */
        const val DEFAULT_LSA_TTL_MS = 300_000L

        /**
         * Deserialize from JSON.
         */
        fun fromJson(json: JSONObject): LinkStateAdvertisement {
            val originPeerId = json.optString("originPeerId", "")
            require(originPeerId.isNotBlank()) {
                "Invalid link-state advertisement JSON: field 'originPeerId' was blank or missing, but every LSA must name its origin."
            }
            // Checking presence first turns a missing field into an IllegalArgumentException with
            // a clear message, instead of the JSONException that getLong would throw.
            require(json.has("sequenceNumber")) {
                "Invalid link-state advertisement JSON from '$originPeerId': field 'sequenceNumber' was missing, but every LSA must carry a sequence number."
            }
            val sequenceNumber = json.getLong("sequenceNumber")
            require(sequenceNumber >= 0) {
                "Invalid link-state advertisement JSON from '$originPeerId': field 'sequenceNumber' was $sequenceNumber, but it must be non-negative."
            }

            // A missing links array yields an advertisement with no links. A non-object element
            // makes getJSONObject throw.
            val linksArray = json.optJSONArray("links") ?: JSONArray()
            val links = (0 until linksArray.length()).map {
                Link.fromJson(linksArray.getJSONObject(it))
            }
            
            // timestampMs defaults to the parse time, so an advertisement without it looks fresh.
            // ttlMs is not checked here, but the constructor rejects zero or negative values.
            return LinkStateAdvertisement(
                originPeerId = originPeerId,
                sequenceNumber = sequenceNumber,
                links = links,
                timestampMs = json.optLong("timestampMs", System.currentTimeMillis()),
                ttlMs = json.optLong("ttlMs", DEFAULT_LSA_TTL_MS)
            )
        }
    }
}
