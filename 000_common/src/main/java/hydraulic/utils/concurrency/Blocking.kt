package hydraulic.utils.concurrency

import java.util.concurrent.Callable
import java.util.concurrent.ForkJoinPool
import java.util.stream.Stream
import org.tinylog.ThreadContext

/**
 * Runs [block], telling the fork-join pool it may block (e.g. reading a pipe), so a pool thread waiting here gets a
 * spare thread to keep the pool's other work going.
 */
fun <T> signalBlocking(block: () -> T): T {
    var result: Result<T>? = null
    ForkJoinPool.managedBlock(object : ForkJoinPool.ManagedBlocker {
        override fun block(): Boolean {
            result = runCatching(block)
            return true
        }

        override fun isReleasable() = result != null
    })
    return result!!.getOrThrow()
}

/** This stream made parallel. */
fun <T> Stream<T>.safeParallel(): Stream<T> = parallel()

/** The logging scope is the tinylog thread context value `scope`; it is carried over to worker threads by hand. */
object Threading {
    private const val SCOPE = "scope"

    @JvmStatic
    fun getCurrentLoggingScopeName(): String? = ThreadContext.get(SCOPE)

    /** Runs [block] with the logging scope set to [scope], restoring the previous scope after. */
    @JvmStatic
    fun <T> runWithLoggingScope(scope: String?, block: Callable<T>): T {
        val previous = ThreadContext.get(SCOPE)
        if (scope != null) ThreadContext.put(SCOPE, scope) else ThreadContext.remove(SCOPE)
        try {
            return block.call()
        } finally {
            if (previous != null) ThreadContext.put(SCOPE, previous) else ThreadContext.remove(SCOPE)
        }
    }
}

/** A parallel stream of this collection. */
fun <T> Collection<T>.safeParallelStream(): Stream<T> = parallelStream()
