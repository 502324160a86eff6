package foundation.url.protocol

import org.json.JSONObject

/**
 * A [ServiceClientConnection] substitute for callers that don't have a live RPC
 * connection — in-process calls and connections handed to a proxy / forwarding path.
 *
 * It:
 *
 *  - reports itself as not [isOpen], so well-behaved handlers guard
 *    `if (connection.isOpen)` and skip the push;
 *  - throws a [ServicePushException] carrying the reason if a handler calls
 *    [push] anyway; and
 *  - fires [onClose] listeners immediately, since there is no connection that will
 *    ever progress to a closed state — a stashed per-connection registration is
 *    cleaned up rather than left to leak.
 */
public object DetachedServiceClientConnection : ServiceClientConnection {

    /**
     * Every detached caller shares this one id, so it can't tell callers apart.
     */
    override val connectionId: String = "detached"

    override val isOpen: Boolean = false

    override fun push(frame: JSONObject) {
        // The frame is checked first, so a malformed frame fails validation before the detached
        // error is raised.
        validatePushableFrame(frame)
        throw ServicePushException(
            "Cannot push to a detached (connection-less) ServiceClientConnection: " +
                "this ConnectionAwareServiceHandler was invoked without a live client " +
                "connection (in-process call or a proxy/forwarding path), so there is " +
                "nowhere to send the server-initiated frame."
        )
    }

    /**
     * The listener runs synchronously on the calling thread, inside the onClose call, so it must
     * not expect a registration to have completed.
     */
    override fun onClose(listener: () -> Unit) {
        // No connection will ever close; fire immediately so any per-connection
        // registration stashed against this placeholder gets cleaned up.
        listener()
    }
}
