package foundation.url.protocol

/**
 * A write to a directly registered peer's stream failed, so that registration can no longer carry
 * requests; the caller drops it and falls back to another route.
 */
internal class DirectRegisteredPeerUnavailableException(
    message: String,
    cause: Throwable
) : Exception(message, cause)
