// Stand-in for the maker's community.kotlin.clocks.simple library (not served by any registry):
// the clock interface, its cancellable handle and a real-time clock, with only the members the project calls.
package community.kotlin.clocks.simple

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/** A handle to a callback given to [Clock.schedule]. */
interface Scheduled {
    fun cancel()
}

/** A source of epoch milliseconds that can run callbacks at an absolute time. */
interface Clock {
    fun currentTimeMillis(): Long

    /** Runs [callback] once this clock reaches [atMillis] (epoch milliseconds). */
    fun schedule(atMillis: Long, callback: () -> Unit): Scheduled

    fun unschedule(s: Scheduled) {
        s.cancel()
    }

    fun shutdown() {}
}

/** The wall clock; scheduled callbacks fire on a shared daemon timer thread. */
class SystemClock : Clock {
    override fun currentTimeMillis(): Long = System.currentTimeMillis()

    override fun schedule(atMillis: Long, callback: () -> Unit): Scheduled {
        val delay = (atMillis - currentTimeMillis()).coerceAtLeast(0)
        val future: ScheduledFuture<*> = timer.schedule(callback, delay, TimeUnit.MILLISECONDS)
        return object : Scheduled {
            override fun cancel() {
                future.cancel(false)
            }
        }
    }

    private companion object {
        val timer = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "SystemClock-timer").apply { isDaemon = true }
        }
    }
}
