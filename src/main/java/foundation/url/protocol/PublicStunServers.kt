package foundation.url.protocol

/**
 * Google public STUN servers for NAT traversal.
 */
object PublicStunServers {
    /**
     * Google's public STUN servers:
     * - stun.l.google.com
     * - stun1.l.google.com
     * - stun2.l.google.com
     * - stun3.l.google.com
     * - stun4.l.google.com
     */
    val GOOGLE_STUN_SERVERS =
        listOf(
            "stun:stun.l.google.com:19302",
            "stun:stun1.l.google.com:19302",
            "stun:stun2.l.google.com:19302",
            "stun:stun3.l.google.com:19302",
            "stun:stun4.l.google.com:19302"
        )
}
