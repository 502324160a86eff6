package foundation.url.protocol

import foundation.url.protocol.Libp2pRpcProtocol.RpcRequest
import foundation.url.protocol.Libp2pRpcProtocol.RpcResponse
import java.io.InputStream
import java.io.OutputStream

/**
 * Represents a bidirectional RPC stream.
 *
 * This is a platform-agnostic abstraction for request/response communication.
 */
interface RpcStream : AutoCloseable {
  /** Input stream for reading responses and server-initiated requests. */
  val input: InputStream

  /** Output stream for writing requests. */
  val output: OutputStream

  /** Remote peer ID. */
  val remotePeerId: String

  /** Service identifier for this stream. */
  val serviceIdentifier: String

  /** Whether this stream is still open. */
  val isOpen: Boolean

  /**
   * Send a request and wait for response.
   *
   * @param request The RPC request to send.
   * @return The response for this request.
   */
  fun sendRequest(request: RpcRequest): RpcResponse

  /**
   * Send a request and wait for response, bypassing interceptors.
   *
   * The default implementation delegates to [sendRequest].
   *
   * @param request The RPC request to send.
   * @return The response for this request.
   */
  fun sendRequestRaw(request: RpcRequest): RpcResponse = sendRequest(request)

  /**
   * Send a request asynchronously.
   *
   * @param request The RPC request to send.
   */
  suspend fun sendRequestAsync(request: RpcRequest): RpcResponse?

  override fun close()
}
