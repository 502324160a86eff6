package foundation.url.protocol

/**
 * Shared relay request limits.
 */
const val DEFAULT_RELAY_REQUEST_HOP_LIMIT = 16
