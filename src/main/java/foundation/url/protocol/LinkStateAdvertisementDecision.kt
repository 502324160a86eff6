/*
 * Immutable pair of two flags, accepted and shouldReflood, with data-class equality and copy.
 */
package foundation.url.protocol

internal data class LinkStateAdvertisementDecision(
    val accepted: Boolean,
    val shouldReflood: Boolean
)
