package foundation.url.protocol

/**
 * Connection-aware extension of [ServiceHandler] for servers that need to push
 * server-initiated frames back to the caller over the same RPC connection that
 * delivered a method call.
 *
 * A handler implements the 4-arg [handleRequest]; the 3-arg [handleRequest] delegates
 * to it with a [DetachedServiceClientConnection]. Handlers may stash the
 * [ServiceClientConnection] they receive and push later (event streams, change
 * notifications, etc.).
 *
 * In-process / proxy callers that don't have a live client connection get a
 * [DetachedServiceClientConnection]. A handler stashing that connection gets a
 * connection whose [ServiceClientConnection.isOpen] is always `false` and whose
 * [ServiceClientConnection.push] throws a [ServicePushException] carrying a clear
 * reason — so "no push available here" is both detectable and diagnosable from the
 * connection itself.
 */
public interface ConnectionAwareServiceHandler : ServiceHandler {

    /**
     * The 3-arg path always passes the detached connection, so a handler reached through it can
     * never push.
     */
    override suspend fun handleRequest(
        path: String,
        params: Map<String, Any?>,
        metadata: Map<String, String>
    ): Any? = handleRequest(path, params, metadata, DetachedServiceClientConnection)

    /**
     * Handle a single method invocation. [connection] is the caller's live RPC
     * connection. May be stashed to push events / notifications later. For
     * in-process or proxy callers there is no connection to delegate to, so the
     * substitute passed here is [DetachedServiceClientConnection], whose
     * [ServiceClientConnection.isOpen] is `false` and whose
     * [ServiceClientConnection.push] throws [ServicePushException] with a clear
     * reason — a stashed connection is therefore always safe to hold.
     */
    public suspend fun handleRequest(
        path: String,
        params: Map<String, Any?>,
        metadata: Map<String, String>,
        connection: ServiceClientConnection
    ): Any?
}
