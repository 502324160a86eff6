/*
 * Accumulates per-peer contact statistics: running success and failure counts, failures that
 * happened while the local node was online, the latest timestamp of each outcome, the current
 * failure streak and a bounded list of recent events. recordContact changes these under the
 * instance lock, and snapshot and toJson read them under the same lock, so each reader sees one
 * consistent set of values. fromJson rebuilds a record from the keys that toJson writes and passes
 * them in as the initial constructor values.
 */
package foundation.url.protocol

import org.json.JSONArray
import org.json.JSONObject

class PeerObservationRecord(
    private val peerId: String,
    private val firstSeenMs: Long,
    initialSuccessCount: Int = 0,
    initialFailCount: Int = 0,
    initialFailWhileSelfOnlineCount: Int = 0,
    initialLastSuccessMs: Long = 0,
    initialLastFailMs: Long = 0,
    initialConsecutiveFailures: Int = 0,
    initialEvents: List<PeerContactEvent> = emptyList()
) {
    private val contactEvents = initialEvents.toMutableList()
    private var successCount = initialSuccessCount
    private var failCount = initialFailCount
    private var failWhileSelfOnlineCount = initialFailWhileSelfOnlineCount
    private var lastSuccessMs = initialLastSuccessMs
    private var lastFailMs = initialLastFailMs
    private var consecutiveFailures = initialConsecutiveFailures

    fun getPeerId(): String = peerId
    fun getFirstSeenMs(): Long = firstSeenMs

    @Synchronized
    fun recordContact(event: PeerContactEvent) {
        contactEvents.add(event)
        // Keeps the newest MAX_EVENTS events: when a 201st event is added, the oldest one at index
        // 0 is dropped, so the list holds 200 again.
        if (contactEvents.size > MAX_EVENTS) {
            contactEvents.removeAt(0)
        }
        if (event.success) {
            successCount++
            lastSuccessMs = event.timestampMs
            // A success ends the streak. For example, fail, fail, success, fail leaves
            // consecutiveFailures at 1 while failCount is 3.
            consecutiveFailures = 0
        } else {
            failCount++
            lastFailMs = event.timestampMs
            // A failure counts here only when the event says the local node was online, so
            // failures recorded while it was offline are left out of this count.
            if (event.selfWasOnline) failWhileSelfOnlineCount++
            consecutiveFailures++
        }
    }

    @Synchronized
    fun snapshot(): PeerObservationSnapshot {
        return PeerObservationSnapshot(
            peerId = peerId,
            firstSeenMs = firstSeenMs,
            successCount = successCount,
            failCount = failCount,
            failWhileSelfOnlineCount = failWhileSelfOnlineCount,
            lastSuccessMs = lastSuccessMs,
            lastFailMs = lastFailMs,
            consecutiveFailures = consecutiveFailures
        )
    }

    @Synchronized
    fun toJson(): JSONObject = JSONObject().apply {
        put("peerId", peerId)
        put("firstSeenMs", firstSeenMs)
        put("successCount", successCount)
        put("failCount", failCount)
        put("failWhileSelfOnlineCount", failWhileSelfOnlineCount)
        put("lastSuccessMs", lastSuccessMs)
        put("lastFailMs", lastFailMs)
        put("consecutiveFailures", consecutiveFailures)
        put("recentEvents", JSONArray(contactEvents.map { it.toJson() }))
    }

    companion object {
        const val MAX_EVENTS = 200

        fun fromJson(json: JSONObject): PeerObservationRecord {
            // Only peerId and firstSeenMs are required. Absent counters and timestamps fall back
            // to 0, and an absent event list falls back to empty.
            val eventsArray = json.optJSONArray("recentEvents") ?: JSONArray()
            val events = (0 until eventsArray.length()).map { i ->
                PeerContactEvent.fromJson(eventsArray.getJSONObject(i))
            }
            return PeerObservationRecord(
                peerId = json.getString("peerId"),
                firstSeenMs = json.getLong("firstSeenMs"),
                initialSuccessCount = json.optInt("successCount", 0),
                initialFailCount = json.optInt("failCount", 0),
                initialFailWhileSelfOnlineCount = json.optInt("failWhileSelfOnlineCount", 0),
                initialLastSuccessMs = json.optLong("lastSuccessMs", 0),
                initialLastFailMs = json.optLong("lastFailMs", 0),
                initialConsecutiveFailures = json.optInt("consecutiveFailures", 0),
                initialEvents = events
            )
        }
    }
}
