package foundation.url.protocol

import org.json.JSONObject

fun parseMetadataMap(json: JSONObject): Map<String, String> {
    // A missing or non-object metadata field yields an empty map.
    val obj = json.optJSONObject("metadata") ?: return emptyMap()
    val map = mutableMapOf<String, String>()
    for (key in obj.keys()) {
        // Non-string values are stored as their string form.
        map[key] = obj.optString(key)
    }
    return map
}
