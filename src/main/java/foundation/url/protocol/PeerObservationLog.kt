/*
 * Keeps one PeerObservationRecord per peer id and feeds each contact outcome into both that record
 * and a shared SelfOnlineTracker built on the same clock. A success is reported to the tracker
 * first and is stored with selfWasOnline set to true. A failure asks the tracker beforehand and
 * stores its answer, so the records can tell failures seen while the local node was online from
 * the rest. Readers get snapshots rather than the live records, and the whole map can be saved and
 * restored as JSON.
 */
package foundation.url.protocol

import community.kotlin.clocks.simple.Clock
import community.kotlin.clocks.simple.SystemClock
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class PeerObservationLog(
    private val clock: Clock = SystemClock()
) {
    private val records = ConcurrentHashMap<String, PeerObservationRecord>()

    val selfOnlineTracker = SelfOnlineTracker(clock)

    fun recordSuccess(peerId: String) {
        selfOnlineTracker.reportSuccessfulContact()
        getOrCreate(peerId).recordContact(
            PeerContactEvent(
                timestampMs = clock.currentTimeMillis(),
                success = true,
                selfWasOnline = true
            )
        )
    }

    fun recordFailure(peerId: String) {
        // The tracker is queried before the event is stored, so the flag reflects the local state
        // at the moment of the failure.
        val selfWasOnline = selfOnlineTracker.isSelfOnline()
        getOrCreate(peerId).recordContact(
            PeerContactEvent(
                timestampMs = clock.currentTimeMillis(),
                success = false,
                selfWasOnline = selfWasOnline
            )
        )
    }

    fun getSnapshot(peerId: String): PeerObservationSnapshot? =
        records[peerId]?.snapshot()

    fun getAllSnapshots(): Map<String, PeerObservationSnapshot> =
        records.mapValues { it.value.snapshot() }

    fun removePeer(peerId: String) {
        records.remove(peerId)
    }

    fun hasPeer(peerId: String): Boolean = records.containsKey(peerId)

    /**
     * Entries already in this log win, and only peers absent here are added. They are added as the
     * same record objects that the other log holds.
     */
    fun importRecords(other: PeerObservationLog) {
        other.records.forEach { (peerId, record) ->
            records.putIfAbsent(peerId, record)
        }
    }

    private fun getOrCreate(peerId: String): PeerObservationRecord =
        records.getOrPut(peerId) {
            PeerObservationRecord(peerId, clock.currentTimeMillis())
        }

    fun toJson(): JSONObject = JSONObject().apply {
        val recordsJson = JSONObject()
        records.forEach { (peerId, record) ->
            recordsJson.put(peerId, record.toJson())
        }
        put("records", recordsJson)
    }

    companion object {
        fun fromJson(json: JSONObject, clock: Clock = SystemClock()): PeerObservationLog {
            val log = PeerObservationLog(clock)
            // A missing or non-object records field gives an empty log rather than an error.
            val recordsJson = json.optJSONObject("records") ?: return log
            recordsJson.keys().forEach { peerId ->
                val recordJson = recordsJson.getJSONObject(peerId)
                val record = PeerObservationRecord.fromJson(recordJson)
                log.records[peerId] = record
            }
            return log
        }
    }
}
