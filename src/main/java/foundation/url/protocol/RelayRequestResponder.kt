package foundation.url.protocol

import foundation.url.protocol.RelayProtocol.RelayRequest
import foundation.url.protocol.RelayProtocol.RelayResponse

/**
 * Constructs an accepting relay response for each relay request.
 */
internal object RelayRequestResponder : (RelayRequest) -> RelayResponse {
    /**
     * Every request is accepted. The IDs are echoed unchanged so the reply matches its request,
     * and the payload is always left empty.
     */
    override fun invoke(request: RelayRequest): RelayResponse = RelayResponse(
        requestId = request.requestId,
        targetPeerId = request.targetPeerId,
        sourcePeerId = request.sourcePeerId,
        payload = "",
        success = true
    )
}
