package foundation.url.protocol

import foundation.url.protocol.Libp2pRpcProtocol.RpcRequest
import foundation.url.protocol.Libp2pRpcProtocol.RpcResponse

/**
 * Wrapper request handler that serves bytecode via streaming.
 *
 * For __bytecode_request method, returns a StreamingBytecodeResponse
 * carrying the implementation JAR and class name.
 * All other requests are delegated to the wrapped handler.
 *
 * @param implementationJar The JAR containing the implementation
 * @param implementationClassName Fully qualified class name for the implementation
 * @param requestHandler Handler for non-bytecode requests
 */
internal class StreamingBytecodeRequestHandler(
    private val implementationJar: ByteArray,
    private val implementationClassName: String,
    private val requestHandler: suspend (RpcRequest, EffectPropagator) -> RpcResponse
) : suspend (RpcRequest, EffectPropagator) -> RpcResponse {

    /**
     * Only the exact method name is intercepted. The same JAR and class name are returned on every
     * bytecode request, keyed to the request ID.
     */
    override suspend fun invoke(request: RpcRequest, effectPropagator: EffectPropagator): RpcResponse {
        return if (request.method == "__bytecode_request") {
            // Return streaming bytecode response instead of inline bytecode
            RpcResponse.success(
                request.id,
                StreamingBytecodeResponse(
                    request.id,
                    implementationJar,
                    implementationClassName
                )
            )
        } else {
            // All other methods, including failures, pass through unchanged with the same effect
            // propagator.
            requestHandler(request, effectPropagator)
        }
    }
}
