/*
 * Turns an already open RelayConnection into a request-exchange function. invoke writes one
 * RelayRequest as JSON and takes the next frame read within the given timeout as its reply.
 */
package foundation.url.protocol

import java.util.concurrent.TimeUnit

/** Sends one request to a direct target over the connection and waits for its response. */
internal class DirectTargetResponder(
    private val connection: RelayConnection,
    private val timeout: Long,
    private val timeoutUnit: TimeUnit,
    private val targetPeerId: String,
) : (RelayProtocol.RelayRequest) -> RelayProtocol.RelayResponse {
    override fun invoke(request: RelayProtocol.RelayRequest): RelayProtocol.RelayResponse {
        connection.sendMessage(request.toJson())
        // A missing frame, or one that is not a RelayResponse, throws RelayException. The message
        // says whether the stream had closed or the reply was late or of the wrong type.
        return connection.readMessage(timeout, timeoutUnit)
            ?.let { RelayProtocol.parseMessage(it) as? RelayProtocol.RelayResponse }
            ?: throw RelayException(
                if (connection.isClosed()) {
                    "Stream closed while awaiting direct target response from $targetPeerId"
                } else {
                    "Timeout or invalid response waiting for direct target response from $targetPeerId"
                },
            )
    }
}
