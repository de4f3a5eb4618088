package dev.hydraulic.progress.utils

import dev.hydraulic.progress.api.ProgressReport
import java.io.FilterInputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicLong
import java.util.stream.Stream

/** Ways to report progress while reading a stream or going through a collection. */
object StreamsAndIterators {
    /** Reads [path], reporting bytes read out of its size to [tracker] under [message]. */
    @JvmStatic
    fun inputStreamWithProgress(path: Path, tracker: ProgressReport.Tracker, message: String): InputStream =
        withProgress(Files.newInputStream(path), tracker, ProgressReport.create(message, Files.size(path), 0, ProgressReport.Units.BYTES))

    /** Wraps [stream] so each read reports [report] advanced by the bytes read so far. */
    @JvmStatic
    fun withProgress(stream: InputStream, tracker: ProgressReport.Tracker, report: ProgressReport): InputStream {
        // The starting report goes out before any read, so the tracker sees the total even for an
        // empty stream.
        tracker.report(report)
        return object : FilterInputStream(stream) {
            private var current = report

            private fun advance(n: Long) {
                // Zero and -1 (end of stream) add nothing, so the count only grows by bytes
                // actually read.
                if (n > 0) tracker.report(current.withIncremented(n).also { current = it })
            }

            // A result of -1 means end of stream and counts nothing.
            override fun read(): Int = super.read().also { if (it >= 0) advance(1) }

            override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { advance(it.toLong()) }
        }
    }

    /** Runs [action] on each element in order, reporting "n of total" to [tracker] under [message]. */
    @JvmStatic
    fun <T> forEachWithProgress(items: Iterable<T>, tracker: ProgressReport.Tracker, message: String, action: (T) -> Unit) {
        // Copied first so the total is known before the first report. The iterable is traversed
        // only once.
        val list = items.toList()
        list.forEachIndexed { i, item ->
            tracker.report(ProgressReport.create(message, list.size.toLong(), i.toLong()))
            action(item)
        }
        // The last report brings the count to the total, and gives 0/0 for an empty list.
        tracker.report(ProgressReport.create(message, list.size.toLong(), list.size.toLong()))
    }

    /** As above for a stream, which is closed after; a null [tracker] drops the reports. */
    @JvmStatic
    fun <T> forEachWithProgress(items: Stream<T>, tracker: ProgressReport.Tracker?, message: String?, action: (T) -> Unit) =
        items.use { forEachWithProgress(it.toList(), tracker ?: IgnoreProgress, message ?: "", action) }

    /** [futures] as they are, reporting to [tracker] under [message] how many have completed as each completes. */
    @JvmStatic
    fun <T> withProgressTrackedFutures(futures: List<CompletableFuture<T>>, tracker: ProgressReport.Tracker?, message: String): Iterable<CompletableFuture<T>> {
        val t = tracker ?: IgnoreProgress
        val done = AtomicLong()
        t.report(ProgressReport.create(message, futures.size.toLong()))
        // Callbacks run on whichever thread completes each future, hence the atomic count. A
        // future that fails also counts as completed.
        futures.forEach { it.whenComplete { _, _ -> t.report(ProgressReport.create(message, futures.size.toLong(), done.incrementAndGet())) } }
        // The same list is returned. Waiting on the futures is left to the caller.
        return futures
    }
}

/** The list, reporting [report] with the count of elements taken so far as each is taken. */
fun <T> List<T>.withProgress(tracker: ProgressReport.Tracker, report: ProgressReport): Iterable<T> {
    // The total is the list size, whatever total report held.
    val total = report.withExpectedTotal(size.toLong())
    return Iterable {
        iterator().withIndex().asSequence().map { (i, item) ->
            tracker.report(total.withIncremented(i.toLong()))
            item
        }.iterator()
    }
}
