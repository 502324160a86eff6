@file:JvmName("SimulatedConnectionKt")

package foundation.url.protocol.simulation

import java.io.IOException
import java.util.Random
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * A connection between two simulated peers in the simulation.
 *
 * Connections model network paths with configurable latency, bandwidth,
 * and packet loss. Messages sent through connections are delayed according
 * to the configured characteristics.
 *
 * @param source The source peer
 * @param target The target peer
 * @param clock The simulation clock for timing
 * @param random Random number generator for packet loss simulation
 * @param latencyMs Base latency in milliseconds
 */
class SimulatedConnection(
    val source: SimulatedPeer,
    val target: SimulatedPeer,
    private val clock: SimulationClock,
    private val random: Random = Random(0),
    private val latencyMs: Long = source.latencyMs
) {
    private val _isOpen = AtomicBoolean(true)
    private val messagesSent = AtomicLong(0)
    private val messagesReceived = AtomicLong(0)
    private val bytesTransferred = AtomicLong(0)
    private val messageLog = CopyOnWriteArrayList<MessageRecord>()

    /**
     * Whether this connection is open.
     */
    val isOpen: Boolean get() = _isOpen.get()

    /**
     * Number of messages sent through this connection.
     */
    val sentCount: Long get() = messagesSent.get()

    /**
     * Number of messages received through this connection.
     */
    val receivedCount: Long get() = messagesReceived.get()

    /**
     * Total bytes transferred.
     */
    val totalBytesTransferred: Long get() = bytesTransferred.get()

    /**
     * Record of a message sent through the connection.
     */
    data class MessageRecord(
        val sendTime: Long,
        val deliveryTime: Long,
        val sizeBytes: Long,
        val success: Boolean
    ) {
        val latencyMs: Long get() = deliveryTime - sendTime
    }

    /**
     * A fresh delayer is built per send, so bandwidth state inside each BandwidthDelayer is not
     * shared between messages on this connection.
     */
    private fun createDelayer(): MessageDelayer {
        val outboundDelayer = BandwidthDelayer(source.outboundBandwidth, clock)
        val latencyDelayer = MessageDelayer.constant(clock, latencyMs)
        val inboundDelayer = BandwidthDelayer(target.inboundBandwidth, clock)

        // Delay stages run in order: source outbound bandwidth, then fixed latency, then target
        // inbound bandwidth; the total delay is their sum.
        return MessageDelayer.chained(
            MessageDelayer.chained(outboundDelayer, latencyDelayer),
            inboundDelayer
        )
    }

    /**
     * Sends a message through the connection.
     *
     * The message may be delayed or dropped based on network conditions.
     *
     * @param payload The message payload
     * @return Future that completes when the message is delivered (or fails)
     */
    fun send(payload: ByteArray): CompletableFuture<Unit> {
        if (!isOpen) {
            return CompletableFuture<Unit>().apply {
                completeExceptionally(IOException("Connection is closed"))
            }
        }

        if (!source.isOnline) {
            return CompletableFuture<Unit>().apply {
                completeExceptionally(IOException("Source peer is offline"))
            }
        }

        if (!target.isOnline) {
            return CompletableFuture<Unit>().apply {
                completeExceptionally(IOException("Target peer is offline"))
            }
        }

        // Counted before the loss check, so dropped packets raise sentCount but never
        // receivedCount; sent minus received includes losses.
        messagesSent.incrementAndGet()

        // Simulate packet loss
        if (random.nextDouble() < source.packetLossRate) {
            return CompletableFuture<Unit>().apply {
                completeExceptionally(
                    PacketLossException("Packet dropped at source (loss rate: ${source.packetLossRate})")
                )
            }
        }

        // Taken after the loss check and before any delay, so a record's latencyMs covers the
        // whole delayer chain.
        val sendTime = clock.currentTimeMillis()
        val delayer = createDelayer()

        // Delivery bookkeeping runs only on success; a failed delay leaves no log entry, so every
        // logged record has success = true.
        return delayer.delay(payload.size.toLong()).thenApply {
            messagesReceived.incrementAndGet()
            bytesTransferred.addAndGet(payload.size.toLong())

            val deliveryTime = clock.currentTimeMillis()
            messageLog.add(
                MessageRecord(
                    sendTime = sendTime,
                    deliveryTime = deliveryTime,
                    sizeBytes = payload.size.toLong(),
                    success = true
                )
            )

            // Contacts are recorded only on delivery, never on a drop or an offline rejection.
            source.recordContact(target.peerId)
            target.recordInboundContact(source.peerId)
        }
    }

    /**
     * Sends a message and waits for delivery (blocking).
     *
     * @param payload The message payload
     * @param maxDelayMs Maximum time to wait
     * @return true if delivered, false if lost or timed out
     */
    fun sendAndWait(payload: ByteArray, maxDelayMs: Long = 60000): Boolean {
        val future = send(payload)
        val checkInterval = 10L
        var waited = 0L

        // Simulated time is pushed forward 10 ms per step, so a wait can overshoot maxDelayMs by
        // up to one step; with maxDelayMs 0 the clock is never advanced.
        while (!future.isDone && waited < maxDelayMs) {
            clock.advanceTime(checkInterval)
            waited += checkInterval
        }

        // Loss, offline peers, a closed connection and timeout all return false; a timed-out
        // future may still complete later.
        return future.isDone && !future.isCompletedExceptionally
    }

    /**
     * Closes the connection.
     */
    fun close() {
        // Closing affects only later sends; messages already in the delayer still deliver and are
        // logged.
        _isOpen.set(false)
    }

    /**
     * Re-opens a closed connection.
     */
    fun reopen() {
        _isOpen.set(true)
    }

    /**
     * Gets all message records.
     */
    fun getMessageLog(): List<MessageRecord> = messageLog.toList()

    /**
     * Clears the message log.
     */
    fun clearLog() {
        messageLog.clear()
    }

    /**
     * Calculates the average latency of delivered messages.
     */
    fun averageLatencyMs(): Double {
        // Returns 0.0 when nothing was delivered or the log was cleared, which cannot be told
        // apart from zero latency.
        val delivered = messageLog.filter { it.success }
        if (delivered.isEmpty()) return 0.0
        return delivered.map { it.latencyMs }.average()
    }

    override fun toString(): String {
        return "SimulatedConnection(${source.peerId} -> ${target.peerId}, " +
                "open=$isOpen, sent=$sentCount, received=$receivedCount)"
    }
}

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
