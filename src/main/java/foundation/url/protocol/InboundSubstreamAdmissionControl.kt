/*
 * Counts live inbound libp2p substreams per connection and across all connections, and caps both.
 * When a count reaches its cap, reads are paused by turning off auto-read on the connection's
 * parent Netty channel; a stream that pushes a count past its cap is reset. A close listener on
 * each admitted stream lowers both counts and turns reads back on once a count falls below three
 * quarters of its cap. The connection map, counters and pause flags are shared across threads, so
 * they use atomics and a concurrent map.
 */
package foundation.url.protocol

import io.libp2p.core.ChannelVisitor
import io.libp2p.core.Connection
import io.libp2p.core.Stream
import io.netty.channel.Channel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Admission constants:
 * - per-connection cap on live inbound substreams;
 * - global cap on live inbound substreams.
 */
const val MAX_INBOUND_SUBSTREAMS_PER_CONNECTION: Int = 256
const val MAX_INBOUND_SUBSTREAMS_GLOBAL: Int = 1024

/**
 * Combines global admission and per-connection admission for inbound substreams.
 *
 * Strategy:
 * 1) Increment global, then per-conn; reaching a cap pauses reads, exceeding either cap resets the stream.
 * 2) A single close listener decrements both counters and possibly resumes reads (hysteresis).
 */
class InboundSubstreamAdmissionControl(
    private val maxPerConnection: Int = MAX_INBOUND_SUBSTREAMS_PER_CONNECTION,
    private val maxGlobal: Int = MAX_INBOUND_SUBSTREAMS_GLOBAL,
) : ChannelVisitor<Stream> {

    /**
     * The channel can be filled in after creation, so it is volatile; live counts only admitted
     * streams.
     */
    private class ConnState(@Volatile var channel: Channel?) {
        val live = AtomicInteger(0)
        val pausedByConn = AtomicBoolean(false)
    }

    private val conns = ConcurrentHashMap<Connection, ConnState>()
    private val globalLive = AtomicInteger(0)
    private val globalPaused = AtomicBoolean(false)
    private val rejectedCount = AtomicInteger(0)
    private val maxObservedGlobalLive = AtomicInteger(0)

    fun currentGlobalLive(): Int = globalLive.get()
    fun maxObservedGlobalLive(): Int = maxObservedGlobalLive.get()
    fun rejectedCount(): Int = rejectedCount.get()
    /**
     * Scans every tracked connection on each call.
     */
    fun pausedConnectionCount(): Int = conns.values.count { it.pausedByConn.get() }
    fun isGloballyPaused(): Boolean = globalPaused.get()

    override fun visit(stream: Stream) {
        if (stream.isInitiator) return
        // One state per connection, created on its first inbound stream and dropped when the
        // connection's close future completes.
        val st = conns.computeIfAbsent(stream.connection) { c ->
            // Async, so a connection already closed is not removed from inside computeIfAbsent.
            c.closeFuture().thenRunAsync { conns.remove(c) }
            ConnState(parentChannelOf(stream))
        }
        // Retries the channel lookup if it failed when the state was created.
        if (st.channel == null) st.channel = parentChannelOf(stream)

        val newGlobal = globalLive.incrementAndGet()
        val newPerConn = st.live.incrementAndGet()
        updateMaxObserved(newGlobal)

        // Reaching a cap pauses reads but still admits the stream: with a cap of 256, stream 256
        // pauses the connection and is kept.
        if (newPerConn >= maxPerConnection) pauseConnection(st)
        if (newGlobal >= maxGlobal) pauseGlobal()

        // A stream that arrives before the pause takes effect, such as stream 257, is rejected;
        // the pause flags set just above stay as they are.
        if (newPerConn > maxPerConnection || newGlobal > maxGlobal) {
            // Over a cap: undo the counts and reset the stream.
            globalLive.decrementAndGet()
            st.live.decrementAndGet()
            rejectedCount.incrementAndGet()
            if (urlProtocolDebugLogging) {
                System.err.println("[ADMISSION] Resetting inbound substream from ${safePeer(stream)}: perConn=${newPerConn - 1}/$maxPerConnection global=${newGlobal - 1}/$maxGlobal")
            }
            stream.reset()
            return
        }

        // Only admitted streams get this listener, so a rejected stream's counts are never lowered
        // twice.
        stream.closeFuture().thenRun {
            val g = globalLive.decrementAndGet()
            val pc = st.live.decrementAndGet()
            if (pc < lowWater(maxPerConnection)) resumeConnection(st)
            if (g < lowWater(maxGlobal)) resumeGlobal()
        }
    }

    /**
     * The low-water mark gives hysteresis: a cap of 256 gives 192, so reads resume once the count
     * drops to 191.
     */
    private fun lowWater(cap: Int): Int = (cap * 3) / 4

    private fun pauseConnection(st: ConnState) {
        if (st.pausedByConn.compareAndSet(false, true)) applyReadState(st)
    }

    private fun resumeConnection(st: ConnState) {
        if (st.pausedByConn.compareAndSet(true, false)) applyReadState(st)
    }

    private fun pauseGlobal() {
        if (globalPaused.compareAndSet(false, true)) {
            conns.values.forEach(::applyReadState)
        }
    }

    private fun resumeGlobal() {
        if (globalPaused.compareAndSet(true, false)) {
            conns.values.forEach(::applyReadState)
        }
    }

    /**
     * Reads stay on only when neither this connection nor the global flag is paused; with no known
     * channel nothing changes.
     */
    private fun applyReadState(st: ConnState) {
        val shouldRead = !st.pausedByConn.get() && !globalPaused.get()
        val ch = st.channel ?: return
        try {
            if (ch.config().isAutoRead != shouldRead) ch.config().setAutoRead(shouldRead)
        } catch (_: Throwable) {
        }
    }

    private fun parentChannelOf(stream: Stream): Channel? = try {
        streamAsChannel(stream)?.parent()
    } catch (_: Throwable) {
        null
    }

    /**
     * A compare-and-set retry loop that only ever raises the peak, even when threads race.
     */
    private fun updateMaxObserved(candidate: Int) {
        var prev = maxObservedGlobalLive.get()
        while (candidate > prev && !maxObservedGlobalLive.compareAndSet(prev, candidate)) {
            prev = maxObservedGlobalLive.get()
        }
    }

    private fun safePeer(stream: Stream): String = try {
        stream.remotePeerId().toBase58()
    } catch (_: Throwable) {
        "unknown"
    }
}
