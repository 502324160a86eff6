/*
 * Binds the fixed relay protocol ID to a server protocol built around the given relay service.
 */
package foundation.url.protocol

import io.libp2p.core.multistream.StrictProtocolBinding

class RelayProtocolBinding(
    private val relayService: RelayService
) : StrictProtocolBinding<Unit>(
    "/urlresolver-relay/1.0.0",
    RelayServerProtocol(relayService)
)
