package foundation.url.protocol

/**
 * Warning effect emitted when a relayed request exceeds the hop limit.
 */
data class RelayRequestHopLimitExceededWarningEffect(
    val requestId: String,
    val sourcePeerId: String,
    val targetPeerId: String,
    val localPeerId: String,
    override val message: String
) : RelayWarningEffect
