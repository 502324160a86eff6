package foundation.url.protocol

import foundation.url.protocol.Libp2pRpcProtocol.RpcRequest
import foundation.url.protocol.Libp2pRpcProtocol.RpcResponse

/**
 * Handles incoming RPC requests on the server side.
 *
 * Implementations execute the actual service logic and return a response.
 */
interface RpcRequestHandler {
  /**
   * Handle an RPC request and return a response.
   *
   * @param request The parsed RPC request
   * @param effectHandler The handler for remote effects
   * @return The RPC response
   */
  suspend fun handleRequest(
    request: RpcRequest,
    effectHandler: EffectPropagator
  ): RpcResponse

}
