package foundation.url.protocol

import foundation.url.protocol.sandbox.BytecodeProtocol

/**
 * Handles requests for a service endpoint.
 *
 * Implementations process incoming requests and return responses.
 * The handler has access to any state it needs (services, databases, etc.)
 * through its constructor or closure.
 */
interface ServiceHandler {
  /**
   * Handle a request and return a response.
   *
   * @param path The request path (e.g., "/data/products")
   * @param params The query parameters
   * @param metadata Connection metadata (client IP, headers, etc.) for auth
   * @return Response data to send back to the client
   */
  suspend fun handleRequest(
    path: String,
    params: Map<String, Any?>,
    metadata: Map<String, String>
  ): Any?

  /**
   * Called when the service is being shut down.
   * Implementations can release resources here.
   */
  fun onShutdown() {}

  /**
   * The JVM implementation JAR bytes for sandboxed execution.
   *
   * Return null if sandboxed execution is not supported for this handler.
   */
  fun getImplementationJar(): ByteArray? = null

  /**
   * The fully qualified class name of the implementation.
   *
   * Required for sandboxed execution.
   */
  fun getImplementationClassName(): String? = null

  /**
   * Digest of [getImplementationJar] as computed by [BytecodeProtocol.computeDigest].
   *
   * Default implementation derives from [getImplementationJar]; returns
   * null when no implementation JAR is shipped.
   */
  fun getImplementationJarDigest(): String? =
    getImplementationJar()?.let { BytecodeProtocol.computeDigest(it) }

  /**
   * Deprecated: remote services must not supply stdlib bytes.
   *
   * The default implementation returns `null`; new providers should
   * not override it.
   */
  @Deprecated(
    message = "Remote services must not supply stdlib bytes. UrlResolver always loads the consumer's bundled /stdlib.jar via AvianStdLibHelper.addStdlib(builder, null); the bytes returned here are dropped server-side before the bytecode response is serialized. Remove the override.",
    level = DeprecationLevel.WARNING,
  )
  /**
   * Whatever an override returns is unused for loading; the consumer's bundled stdlib is always
   * used.
   */
  fun getStdlibJar(): ByteArray? = null

  /**
   * Whether this handler supports sandboxed execution.
   * Returns true if both [getImplementationJar] and [getImplementationClassName] are non-null.
   */
  fun supportsSandboxedExecution(): Boolean =
    getImplementationJar() != null && getImplementationClassName() != null
}
