package foundation.url.protocol.simulation

import community.kotlin.clocks.simple.Clock
import community.kotlin.clocks.simple.Scheduled
import java.util.PriorityQueue
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicLong

/**
 * Deterministic clock for simulation testing with virtual time.
 *
 * Provides control over time advancement for simulation scenarios, enabling:
 * - Deterministic execution of time-dependent operations
 * - Manual advancement for fast simulation of hours/days
 * - Scheduled task execution at specific times
 *
 * Thread-safe for concurrent access.
 */
class SimulationClock(
    initialTimeMs: Long = 0L,
) : Clock {
    private var currentTime = initialTimeMs
    private val taskIdGenerator = AtomicLong(0L)
    /**
     * Ties on executeAt fall back to the id, which only ever increases, so tasks due at the same
     * time run in the order they were scheduled.
     */
    private val scheduledTasks = PriorityQueue<ScheduledTask>(compareBy({ it.executeAt }, { it.id }))
    private val lock = Any()

    /**
     * Returns the current simulation time in milliseconds.
     */
    override fun currentTimeMillis(): Long {
        synchronized(lock) {
            return currentTime
        }
    }

    /**
     * Schedule a callback to be executed at a specific time.
     * The callback will be executed when the clock advances to the scheduled time.
     *
     * @param atMillis The time in milliseconds when the callback should execute
     * @param callback The callback to execute
     * @return A handle that can be used to cancel the scheduled task
     */
    override fun schedule(
        atMillis: Long,
        callback: () -> Unit
    ): Scheduled =
        run {
            val future = CompletableFuture<Unit>()
            // The task itself is the Scheduled handle. Cancelling it marks it skipped but leaves
            // it in the queue.
            val task = ScheduledTask(taskIdGenerator.getAndIncrement(), atMillis, callback, future)

            synchronized(lock) {
                scheduledTasks.add(task)
            }

            task
        }

    /**
     * Schedule a task to run at a specific time.
     * Tasks are executed in time order (and in scheduling order for tasks at the same time).
     *
     * @param atMillis The time in milliseconds when the task should execute
     * @param action The action to execute
     * @return A future that completes when the task executes
     */
    fun scheduleAt(
        atMillis: Long,
        action: () -> Unit = {},
    ): CompletableFuture<Unit> {
        val future = CompletableFuture<Unit>()
        val task = ScheduledTask(taskIdGenerator.getAndIncrement(), atMillis, action, future)

        synchronized(lock) {
            scheduledTasks.add(task)
        }

        return future
    }

    /**
     * Schedule a task to run after a delay from the current time.
     *
     * @param delayMs The delay in milliseconds from now
     * @param action The action to execute
     * @return A future that completes when the task executes
     */
    fun scheduleAfter(
        delayMs: Long,
        action: () -> Unit = {},
    ): CompletableFuture<Unit> = scheduleAt(currentTimeMillis() + delayMs, action)

    /**
     * Advance the simulation clock by the given duration.
     * All scheduled tasks up to the new time will be executed.
     *
     * @param durationMs The duration to advance in milliseconds
     */
    fun advanceTime(durationMs: Long) {
        require(durationMs >= 0) { "Cannot advance time by negative amount: $durationMs" }

        synchronized(lock) {
            val targetTime = currentTime + durationMs

            while (scheduledTasks.isNotEmpty()) {
                val nextTask = scheduledTasks.peek()
                if (nextTask.executeAt > targetTime) {
                    break
                }

                scheduledTasks.poll()
                // Cancelled tasks stay queued until they reach the head, and are dropped here
                // without running. Until then they count in pendingTaskCount and keep isIdle
                // false.
                if (!nextTask.cancelled) {
                    // The clock moves to each task's own time before its action runs, so the
                    // action reads its scheduled time rather than the target time.
                    currentTime = nextTask.executeAt
                    try {
                        // The action runs while the lock is held. JVM monitors are reentrant, so
                        // an action on this thread may schedule more work; anything it adds that
                        // is due by targetTime runs in this same call, because the loop peeks
                        // again.
                        nextTask.action()
                        nextTask.future.complete(Unit)
                    } catch (e: Exception) {
                        nextTask.future.completeExceptionally(e)
                    }
                }
            }

            // The clock ends exactly at targetTime even if no task was due. For example, from 100,
            // advanceTime(50) with one task at 120 runs it at 120 and finishes at 150.
            currentTime = targetTime
        }
    }

    /**
     * Advance time until all currently scheduled tasks are complete.
     * This will advance to the time of the last scheduled task.
     *
     * @param maxDurationMs Maximum time allowed between the current time and the next task
     * @return The amount of time advanced in milliseconds
     */
    fun advanceUntilIdle(maxDurationMs: Long = Long.MAX_VALUE): Long {
        // This reads the time before the lock is taken, so the result measures from this point.
        val startTime = currentTimeMillis()

        synchronized(lock) {
            while (scheduledTasks.isNotEmpty()) {
                val nextTask = scheduledTasks.peek()
                // A cancelled task is dropped here, so it neither moves the clock nor counts
                // against maxDurationMs.
                if (nextTask.cancelled) {
                    scheduledTasks.poll()
                    continue
                }
                val timeToNext = nextTask.executeAt - currentTime

                // If the gap to the next task exceeds maxDurationMs, this throws. For example, at
                // 100 with the next task at 250 and a max of 100, the gap is 150. Tasks run before
                // the throw stay run.
                if (timeToNext > maxDurationMs) {
                    throw IllegalStateException(
                        "Cannot advance to idle: next task at ${nextTask.executeAt} exceeds max duration of $maxDurationMs",
                    )
                }

                // This re-enters the lock already held and runs every task due at that instant,
                // including ones added by those tasks.
                advanceTime(timeToNext)
            }
        }

        return currentTimeMillis() - startTime
    }

    /**
     * Get the number of pending scheduled tasks.
     */
    fun pendingTaskCount(): Int {
        synchronized(lock) {
            return scheduledTasks.size
        }
    }

    /**
     * Check if there are any pending scheduled tasks.
     */
    fun isIdle(): Boolean {
        synchronized(lock) {
            return scheduledTasks.isEmpty()
        }
    }

    /**
     * Cancel all scheduled tasks.
     */
    fun cancelAllTasks() {
        synchronized(lock) {
            while (scheduledTasks.isNotEmpty()) {
                val task = scheduledTasks.poll()
                task.cancelled = true
                // Passing false leaves the future cancelled without an interrupt. Any action that
                // would have completed it never runs.
                task.future.cancel(false)
            }
        }
    }

    /**
     * Shutdown the clock and cancel all pending tasks.
     */
    override fun shutdown() {
        cancelAllTasks()
    }

    override fun toString(): String = "SimulationClock(now=${currentTimeMillis()}, pendingTasks=${pendingTaskCount()})"

    /**
     * Represents a scheduled task in the simulation.
     */
    private data class ScheduledTask(
        val id: Long,
        val executeAt: Long,
        val action: () -> Unit,
        val future: CompletableFuture<Unit>,
    ) : Scheduled {
        @Volatile
        var cancelled: Boolean = false

        override fun cancel() {
            cancelled = true
            future.cancel(false)
        }
    }
}
