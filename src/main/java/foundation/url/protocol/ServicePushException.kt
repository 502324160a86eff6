package foundation.url.protocol

/** Thrown when a push to a service's client connection cannot be delivered. */
class ServicePushException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
