@file:JvmName("SimulatedConnectionKt")

package foundation.url.protocol.simulation

import java.util.Random

/**
 * Creates a bidirectional connection between two peers.
 *
 * Note: In this simulation, bidirectional connections are modeled as
 * two separate unidirectional connections with the same characteristics.
 */
fun createBidirectionalConnection(
    peer1: SimulatedPeer,
    peer2: SimulatedPeer,
    clock: SimulationClock,
    latencyMs: Long = 10,
    random: Random = Random(0)
): Pair<SimulatedConnection, SimulatedConnection> {
    // Both directions share one Random, so loss draws interleave between them and the outcome of
    // each depends on the order of sends.
    val connection1to2 = SimulatedConnection(
        source = peer1,
        target = peer2,
        clock = clock,
        random = random,
        latencyMs = latencyMs
    )
    // latencyMs is passed explicitly, overriding the default of each source peer's own latency.
    val connection2to1 = SimulatedConnection(
        source = peer2,
        target = peer1,
        clock = clock,
        random = random,
        latencyMs = latencyMs
    )
    return connection1to2 to connection2to1
}
