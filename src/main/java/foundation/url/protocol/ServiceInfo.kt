package foundation.url.protocol

import org.json.JSONArray
import org.json.JSONObject

/**
 * Information about a discovered service provider.
 *
 * @property serviceUrl The service URL
 * @property serviceIdentifier The service identifier
 * @property providerPeerId The provider's peer ID
 * @property providerMultiaddresses The provider's multiaddresses
 * @property stunAddresses STUN server addresses for NAT traversal
 * @property turnServers TURN server information for relay
 */
data class ServiceInfo(
    val serviceUrl: String,
    val serviceIdentifier: String,
    val providerPeerId: String,
    val providerMultiaddresses: List<String>,
    val stunAddresses: List<String> = emptyList(),
    val turnServers: List<TurnServerInfo> = emptyList()
) {
    /**
     * Converts to JSON.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("serviceUrl", serviceUrl)
            put("serviceIdentifier", serviceIdentifier)
            put("providerPeerId", providerPeerId)
            // Lists are written as arrays even when empty, so fromJson reads back an empty list
            // rather than relying on its optional-field fallback.
            put("providerMultiaddresses", JSONArray(providerMultiaddresses))
            put("stunAddresses", JSONArray(stunAddresses))
            put("turnServers", JSONArray(turnServers.map { it.toJson() }))
        }
    }

    companion object {
        /**
         * Creates from JSON.
         */
        fun fromJson(json: JSONObject): ServiceInfo {
            val addrs = mutableListOf<String>()
            // getJSONArray throws when providerMultiaddresses is absent, so a record without
            // provider addresses is rejected rather than read as empty.
            val addrsArray = json.getJSONArray("providerMultiaddresses")
            for (i in 0 until addrsArray.length()) {
                addrs.add(addrsArray.getString(i))
            }
            val stunAddrs = mutableListOf<String>()
            // stunAddresses is optional: a missing or non-array value leaves the list empty,
            // matching the constructor default.
            json.optJSONArray("stunAddresses")?.let { stunAddrsArray ->
                for (i in 0 until stunAddrsArray.length()) {
                    stunAddrs.add(stunAddrsArray.getString(i))
                }
            }
            val turn = mutableListOf<TurnServerInfo>()
            // turnServers is optional like stunAddresses, but each present element must be an
            // object; a non-object entry makes getJSONObject throw.
            json.optJSONArray("turnServers")?.let { turnArray ->
                for (i in 0 until turnArray.length()) {
                    turn.add(TurnServerInfo.fromJson(turnArray.getJSONObject(i)))
                }
            }
            // serviceUrl, serviceIdentifier and providerPeerId use getString, so any missing one
            // fails the whole parse.
            return ServiceInfo(
                serviceUrl = json.getString("serviceUrl"),
                serviceIdentifier = json.getString("serviceIdentifier"),
                providerPeerId = json.getString("providerPeerId"),
                providerMultiaddresses = addrs,
                stunAddresses = stunAddrs,
                turnServers = turn
            )
        }
    }
}
