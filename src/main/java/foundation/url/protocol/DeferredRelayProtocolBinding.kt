package foundation.url.protocol

import io.libp2p.core.multistream.StrictProtocolBinding

/**
 * Protocol binding for the relay protocol, backed by a [DeferredRelayHandler]
 * that forwards to RelayService once it's initialized.
 */
internal class DeferredRelayProtocolBinding(
    handler: DeferredRelayHandler
) : StrictProtocolBinding<RelayMessageSender>(
    announce = "/urlresolver-relay/1.0.0",
    protocol = UnifiedRelayProtocol(handler)
)
