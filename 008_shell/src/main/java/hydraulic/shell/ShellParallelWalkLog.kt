/*
 * Builds a progress message for a long parallel tree operation from the counts captured at
 * construction. When nothing is in flight, it also appends the common ForkJoinPool's queued
 * submission count and active thread count.
 */
package hydraulic.shell

import java.util.concurrent.ForkJoinPool

internal class ShellParallelWalkLog(val operationsCompleted: Int, val inFlight: Int) : () -> String {
    override fun invoke() = "Long parallel tree operation: $operationsCompleted operations completed, $inFlight in flight." +
                            if (inFlight == 0) {
                                "\nForkJoinPool: queued tasks = ${ForkJoinPool.commonPool().queuedSubmissionCount}, active threads = ${ForkJoinPool.commonPool().activeThreadCount}"
                            } else {
                                ""
                            }
}
