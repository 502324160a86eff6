package foundation.url.protocol

/**
 * Answers every relay request with a "no handler" error response.
 */
private object NoHandlerResponder : (RelayProtocol.RelayRequest) -> RelayProtocol.RelayResponse {
    /**
     * Echoes the request id and swaps source and target so the error routes back to the requester.
     */
    override fun invoke(req: RelayProtocol.RelayRequest): RelayProtocol.RelayResponse = RelayProtocol.RelayResponse.error(
        req.requestId, req.targetPeerId, req.sourcePeerId,
        "No handler registered for this peer")
}
