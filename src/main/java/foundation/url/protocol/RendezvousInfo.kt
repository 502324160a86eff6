package foundation.url.protocol

import org.json.JSONObject

/**
 * Rendezvous configuration for a rendezvous peer.
 *
 * When a DHT node discovers that the peer it's pinging is a rendezvous node,
 * this info contains the relay reservation details needed for Circuit Relay v2 NAT traversal.
 *
 * This allows peers behind symmetric NAT/CGNAT to be reachable through a relay server,
 * while the rendezvous node acts as a DHT-accessible service advertiser.
 */
data class RendezvousInfo(
  /** Relay peer ID to connect through (e.g., "12D3KooW...") */
  val relayPeerId: String,

  /** Multiaddress of the relay peer (e.g., "/ip4/203.0.113.4/tcp/4001/p2p/12D3KooW...") */
  val relayMultiaddress: String,

  /** Reservation voucher from relay */
  val reservationVoucher: String,

  /** Expiration time of the reservation */
  val expiresAt: Long,

  /** The relay circuit address for this peer (e.g., "/ip4/203.0.113.4/tcp/4001/p2p/RELAY_ID/p2p-circuit/p2p/MY_ID") */
  val circuitAddress: String
) {
  /**
   * Check if this rendezvous configuration is still valid.
   */
  fun isValid(currentTimeMs: Long = System.currentTimeMillis()): Boolean {
    // Validity is strict: at exactly expiresAt the reservation already counts as expired, and a
    // record parsed without expiresAt (0) is never valid.
    return currentTimeMs < expiresAt
  }

  /**
   * Field names here must match the keys read back by fromJson, or a round trip loses data.
   */
  fun toJson(): JSONObject {
    return JSONObject().apply {
      put("relayPeerId", relayPeerId)
      put("relayMultiaddress", relayMultiaddress)
      put("reservationVoucher", reservationVoucher)
      put("expiresAt", expiresAt)
      put("circuitAddress", circuitAddress)
    }
  }

  companion object {
    /**
     * Only the two relay fields are required and throw if absent; missing voucher and circuit
     * address become empty strings and expiresAt becomes 0.
     */
    fun fromJson(json: JSONObject): RendezvousInfo {
      return RendezvousInfo(
        relayPeerId = json.getString("relayPeerId"),
        relayMultiaddress = json.getString("relayMultiaddress"),
        reservationVoucher = json.optString("reservationVoucher", ""),
        expiresAt = json.optLong("expiresAt", 0L),
        circuitAddress = json.optString("circuitAddress", "")
      )
    }
  }
}
