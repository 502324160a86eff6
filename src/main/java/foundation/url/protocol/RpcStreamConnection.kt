package foundation.url.protocol

import foundation.url.protocol.Libp2pRpcProtocol.RpcRequest
import foundation.url.protocol.Libp2pRpcProtocol.RpcResponse

/**
 * A [RemotePtyConnection] backed by an [RpcStream].
 *
 * This adapter wraps a generic [RpcStream] to provide the [RemotePtyConnection] interface.
 * The service identifier and headers are added to every request's parameters.
 */
class RpcStreamConnection(
  private val stream: RpcStream,
  private val serviceIdentifier: String,
  private val headers: Map<String, String> = emptyMap()
) : RemotePtyConnection {

  override fun sendRequest(method: String, params: Map<String, Any?>): RpcResponse {
    // Later map entries win, so a caller-supplied "_service" param is overwritten by
    // serviceIdentifier; each header is copied in twice, as a "_header_"-prefixed param and in
    // request headers.
    val fullParams = (params + ("_service" to serviceIdentifier)) + headers.mapKeys { "_header_${it.key}" }
    val request = RpcRequest(
      id = Libp2pRpcProtocol.nextRequestId(),
      method = method,
      params = fullParams,
      metadata = headers
    )
    return stream.sendRequest(request)
  }

  /**
   * Same parameter merge as sendRequest, so both paths send identical params for the same inputs.
   */
  override suspend fun sendRequestAsync(method: String, params: Map<String, Any?>): RpcResponse? {
    val fullParams = (params + ("_service" to serviceIdentifier)) + headers.mapKeys { "_header_${it.key}" }
    val request = RpcRequest(
      id = Libp2pRpcProtocol.nextRequestId(),
      method = method,
      params = fullParams,
      metadata = headers
    )
    return stream.sendRequestAsync(request)
  }

  // ===========================================================================
  // NO-OP IMPLEMENTATIONS FOR NON-LOCAL CONNECTIONS
  // ===========================================================================

  override fun subscribeToInvalidations(onInvalidation: (Long) -> Unit) {
    // No-op for stream-based connections
  }

  override fun unsubscribeFromInvalidations() {
    // No-op for stream-based connections
  }

  /**
   * Closing this connection closes the shared underlying stream too.
   */
  override fun close() {
    stream.close()
  }
}
