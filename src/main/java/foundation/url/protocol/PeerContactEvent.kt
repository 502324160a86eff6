package foundation.url.protocol

import org.json.JSONObject

/**
 * A timestamped record of whether an attempt to contact a peer succeeded.
 *
 * @property selfWasOnline whether we were online ourselves when the attempt was made.
 */
data class PeerContactEvent(
    val timestampMs: Long,
    val success: Boolean,
    val selfWasOnline: Boolean
) {
    /**
     * The keys match those read by fromJson, so a round trip restores an equal event.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("timestampMs", timestampMs)
        put("success", success)
        put("selfWasOnline", selfWasOnline)
    }

    companion object {
        /**
         * getLong and getBoolean throw JSONException when a key is missing or has the wrong type;
         * no defaults are applied.
         */
        fun fromJson(json: JSONObject): PeerContactEvent = PeerContactEvent(
            timestampMs = json.getLong("timestampMs"),
            success = json.getBoolean("success"),
            selfWasOnline = json.getBoolean("selfWasOnline")
        )
    }
}
