package hydraulic.conveyor.tools.icon

import org.tinylog.kotlin.Logger

/** Runs [block] and logs at trace level how long it took, under [label]. */
internal inline fun <R> traceElapsed(label: String, block: () -> R): R {
    val start = System.nanoTime()
    try {
        return block()
    } finally {
        Logger.trace { "$label took ${(System.nanoTime() - start) / 1_000_000} ms" }
    }
}
