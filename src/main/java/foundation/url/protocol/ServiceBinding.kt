package foundation.url.protocol

/**
 * Service binding for a registered service.
 * Allows stopping the service and unregistering all handlers.
 */
interface ServiceBinding : AutoCloseable {
  /** Service identifier */
  val serviceIdentifier: String

  /** Whether this binding is still active */
  val isActive: Boolean

  /** Stop the service and unregister all handlers */
  fun stop()

  /**
   * close and stop are the same action, so use-blocks stop the service on exit.
   */
  override fun close() = stop()
}
