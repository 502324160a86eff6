package foundation.url.protocol

import org.json.JSONObject

/**
 * Matches stream registrations whose provider is the given peer.
 */
private class StreamRegistrationMatcher(private val registeredPeerId: String) : (Map.Entry<String, JSONObject>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, JSONObject>): Boolean {
        // Entries with no providerPeerId compare as an empty string, so they never match a
        // non-empty registered peer id.
        return entry.value.optString("providerPeerId", "") == registeredPeerId
    }
}
