package dev.hydraulic.progress.utils

import dev.hydraulic.progress.api.ProgressReport
import java.util.concurrent.atomic.AtomicInteger

/**
 * Reports the progress of a batch of tasks run by [parallelism] workers to [tracker] on three levels: the batch
 * ([overall], counted in tasks), the task each worker is on, and that task's own reports.
 */
class ThreeLevelProgressEmitter(
    private val tracker: ProgressReport.Tracker,
    private val overall: ProgressReport,
    val parallelism: Int,
) : AutoCloseable {
    private val completed = AtomicInteger()

    val completedTasks: Int get() = completed.get()

    /** Starts task [name] on worker [index]; the returned tracker passes the task's reports on, and closing it counts the task as done. */
    fun startTask(index: Int, name: String): ProgressReport.Tracker {
        // An index outside 0 until parallelism throws IllegalArgumentException.
        require(index in 0..<parallelism)
        // The batch report counts the tasks finished so far, not the one being started.
        tracker.report(overall.copy(message = "${overall.message}: $name", completed = completed.get().toLong()))
        return object : ProgressReport.Tracker {
            override fun report(report: ProgressReport) = tracker.report(report.copy(message = "$name: ${report.message}"))
            override fun close() {
                // Each close counts one more task, so a task's tracker must be closed exactly
                // once.
                tracker.report(overall.copy(completed = completed.incrementAndGet().toLong()))
            }
        }
    }

    /**
     * Nothing to release. The tracker given to the constructor is not closed here.
     */
    override fun close() {}
}
