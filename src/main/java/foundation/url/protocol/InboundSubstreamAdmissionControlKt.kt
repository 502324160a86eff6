@file:JvmName("InboundSubstreamAdmissionControlKt")

package foundation.url.protocol

/**
 * Admission constants:
 * - per-connection cap on live inbound substreams;
 * - global cap on live inbound substreams.
 */
const val MAX_INBOUND_SUBSTREAMS_PER_CONNECTION: Int = 256
/**
 * The global cap is four times the per-connection cap, so at least four connections at their limit
 * are needed to hit it.
 */
const val MAX_INBOUND_SUBSTREAMS_GLOBAL: Int = 1024
