package foundation.url.protocol

/**
 * Connection used for calling remote PTY commands over RPC.
 */
interface RemotePtyConnection : AutoCloseable {
    /**
     * The blocking call returns a non-null response, while the suspending variant may return null.
     */
    fun sendRequest(method: String, params: Map<String, Any?>): Libp2pRpcProtocol.RpcResponse
    suspend fun sendRequestAsync(method: String, params: Map<String, Any?>): Libp2pRpcProtocol.RpcResponse?
    fun subscribeToInvalidations(onInvalidation: (Long) -> Unit)
    /**
     * Takes no callback, so it drops whatever invalidation subscription is active.
     */
    fun unsubscribeFromInvalidations()
}
