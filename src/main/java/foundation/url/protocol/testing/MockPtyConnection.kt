/*
 * Fakes a remote PTY connection: it logs every request, replies with a preset or generated
 * response, and holds one invalidation callback that tests fire through triggerInvalidation.
 */
package foundation.url.protocol.testing

import foundation.url.protocol.Libp2pRpcProtocol.RpcResponse
import foundation.url.protocol.RemotePtyConnection

/**
 * Mock implementation of RemotePtyConnection for testing
 */
class MockPtyConnection : RemotePtyConnection {
    val requestHistory = mutableListOf<Pair<String, Map<String, Any?>>>()
    var nextResponse: RpcResponse? = null
    var closed = false
    var invalidationCallback: ((Long) -> Unit)? = null
    
    override fun sendRequest(
        method: String,
        params: Map<String, Any?>,
    ): RpcResponse {
        requestHistory.add(method to params)
        // Once set, nextResponse is returned for every later call. Otherwise the id counts the
        // recorded requests, so the first call gets "mock-1".
        return nextResponse ?: RpcResponse.success("mock-${requestHistory.size}", null)
    }
    
    override suspend fun sendRequestAsync(
        method: String,
        params: Map<String, Any?>,
    ): RpcResponse {
        // Delegates to sendRequest, so async requests are also recorded in requestHistory.
        return sendRequest(method, params)
    }
    
    override fun subscribeToInvalidations(onInvalidation: (Long) -> Unit) {
        invalidationCallback = onInvalidation
    }
    
    override fun unsubscribeFromInvalidations() {
        invalidationCallback = null
    }
    
    override fun close() {
        closed = true
    }
    
    // Test helper
    fun triggerInvalidation() {
        // Passes the current wall-clock time in milliseconds, and does nothing when no callback is
        // subscribed.
        invalidationCallback?.invoke(System.currentTimeMillis())
    }
}
