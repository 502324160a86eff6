package foundation.url.protocol.simulation

/**
 * Exception thrown when a packet is lost.
 */
class PacketLossException(message: String) : Exception(message)
