package foundation.url.protocol.sandbox

/** A malformed or failed sandbox bytecode exchange or serialization. */
class SandboxException(message: String, cause: Throwable? = null) : Exception(message, cause)
