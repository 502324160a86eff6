package foundation.url.protocol.simulation

/**
 * NAT (Network Address Translation) type for a simulated peer
 *
 * The NAT type determines connectivity:
 * - OPEN: Direct connections possible
 * - Cone NAT types: Direct connections possible if peer initiates
 * - SYMMETRIC: Requires relay
 */
enum class NatType {
    /** Publicly reachable, no NAT - direct connections always work */
    OPEN,

    /** Full cone NAT - any external host can connect after internal initiates */
    FULL_CONE,

    /** Restricted cone NAT - external host must have received from internal IP */
    RESTRICTED_CONE,

    /** Port restricted cone NAT - both IP and port must have received from internal */
    PORT_RESTRICTED,

    /** Symmetric NAT - different mapping per destination, requires relay */
    SYMMETRIC;

    /**
     * Whether this NAT type requires relay for connections
     *
     * Only symmetric NAT requires relay because each destination gets
     * a different NAT mapping, making coordinated hole punching impossible.
     *
     * @return `true` if relay is required, `false` for direct connections
     */
    fun requiresRelay(): Boolean = this == SYMMETRIC

    /**
     * Whether this NAT allows direct connections if peer sends first
     *
     * All cone NAT types allow simultaneous open (hole punching).
     * Only symmetric NAT prevents this.
     *
     * @return `true` if peer can initiate and the connection will succeed
     */
    fun allowsDirectAfterOutbound(): Boolean = when (this) {
        // The when has no else branch, so adding a NAT type is a compile error until it is placed
        // here.
        OPEN, FULL_CONE, RESTRICTED_CONE, PORT_RESTRICTED -> true
        // This is the exact complement of requiresRelay; the two must change together.
        SYMMETRIC -> false
    }

    /**
     * Whether this peer can accept unsolicited inbound connections
     *
     * @return `true` if inbound connections to this peer will succeed
     */
    fun isPubliclyReachable(): Boolean = this == OPEN
}
