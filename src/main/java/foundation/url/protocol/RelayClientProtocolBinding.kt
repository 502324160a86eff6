package foundation.url.protocol

import io.libp2p.core.multistream.StrictProtocolBinding

/**
 * Protocol binding for relay stream.
 */
class RelayClientProtocolBinding : StrictProtocolBinding<RelayStreamController>(
    "/urlresolver-relay/1.0.0",
    RelayClientProtocol()
)
