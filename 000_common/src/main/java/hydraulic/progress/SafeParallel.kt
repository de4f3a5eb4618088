package hydraulic.progress

import dev.hydraulic.progress.api.ProgressReport
import java.util.concurrent.ExecutionException
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.atomic.AtomicLong

/**
 * Runs [action] on every element in parallel, reporting "n of total" to [tracker] under [label]. The first exception
 * an action throws is rethrown unchanged on the calling thread once all actions have ended, so a
 * [hydraulic.utils.error.UserError] stays one.
 */
fun <T> Collection<T>.safeParallelForEachWithProgress(tracker: ProgressReport.Tracker, label: String, action: (T) -> Unit) {
    val done = AtomicLong()
    tracker.report(ProgressReport.create(label, size.toLong()))
    val tasks = map { item ->
        ForkJoinPool.commonPool().submit {
            action(item)
            // Only actions that succeed are counted, so after a failure the count stays short of
            // the total.
            tracker.report(ProgressReport.create(label, size.toLong(), done.incrementAndGet()))
        }
    }
    var failure: Throwable? = null
    // Every task is waited for, so none is still running when the failure is thrown.
    for (task in tasks) {
        try {
            task.get()
        } catch (e: ExecutionException) {
            // The kept failure is the first in element order, not the first in time. The cause is
            // unwrapped from the ExecutionException.
            if (failure == null) failure = e.cause ?: e
        }
    }
    failure?.let { throw it }
}
