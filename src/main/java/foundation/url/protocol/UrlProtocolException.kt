package foundation.url.protocol

/** A url:// protocol failure: a bad URL, an unreachable service, a refused name or an RPC error. */
class UrlProtocolException(message: String, cause: Throwable? = null) : Exception(message, cause)
