/*
 * Holds one peer's identifier, its multiaddresses and its advertised services, and converts them
 * to and from an org.json object; fromJson reads the same keys that toJson writes, so a round trip
 * gives back an equal instance.
 */
package foundation.url.protocol

import org.json.JSONArray
import org.json.JSONObject

data class PeerInfo(
    val peerId: String,
    val multiaddresses: List<String>,
    val advertisedServices: List<String>
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("peerId", peerId)
        put("multiaddresses", JSONArray(multiaddresses))
        put("advertisedServices", JSONArray(advertisedServices))
    }

    companion object {
        fun fromJson(json: JSONObject): PeerInfo {
            val multiaddrs = mutableListOf<String>()
            val addrsArray = json.getJSONArray("multiaddresses")
            for (i in 0 until addrsArray.length()) {
                multiaddrs.add(addrsArray.getString(i))
            }

            val services = mutableListOf<String>()
            // Services are optional on input, and a missing or non-array value gives an empty
            // list; a missing multiaddresses array or peerId makes getJSONArray or getString throw
            // instead.
            val servicesArray = json.optJSONArray("advertisedServices") ?: JSONArray()
            for (i in 0 until servicesArray.length()) {
                services.add(servicesArray.getString(i))
            }

            return PeerInfo(
                peerId = json.getString("peerId"),
                multiaddresses = multiaddrs,
                advertisedServices = services
            )
        }
    }
}
