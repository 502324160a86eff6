package foundation.url.protocol

import org.json.JSONObject

/**
 * Represents a connected PTY client for service subscriptions.
 *
 * The server notifies subscribers by calling [push] on all registered
 * ServiceClientConnections; the implementation of [push] determines
 * the actual delivery mechanism.
 */
interface ServiceClientConnection {
  /** Unique connection ID for tracking */
  val connectionId: String

  /** Get remote peer ID if available */
  fun getRemotePeerId(): String? = null

  /** Check if connection is still open */
  val isOpen: Boolean

  /**
   * Push a message to this client.
   *
   * This is called when state changes and we need to notify the client.
   */
  fun push(frame: JSONObject)

  /**
   * Register a callback for when this connection closes.
   */
  fun onClose(listener: () -> Unit)
}
