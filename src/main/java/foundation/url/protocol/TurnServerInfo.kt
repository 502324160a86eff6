/*
 * Holds a TURN server URL with optional username and credential, and converts it to and from JSON,
 * leaving out any credential that is null.
 */
package foundation.url.protocol

import org.json.JSONObject

data class TurnServerInfo(
    val url: String,
    val username: String? = null,
    val credential: String? = null
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("url", url)
            username?.let { put("username", it) }
            credential?.let { put("credential", it) }
        }
    }

    companion object {
        /**
         * A missing "url" key makes getString throw, while missing username or credential fall
         * back to null.
         */
        fun fromJson(json: JSONObject): TurnServerInfo {
            return TurnServerInfo(
                url = json.getString("url"),
                username = json.optString("username", null),
                credential = json.optString("credential", null)
            )
        }
    }
}
