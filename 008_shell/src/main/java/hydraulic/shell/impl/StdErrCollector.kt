/*
 * Reads a child process's stderr on a background task started at construction, keeping only the
 * newest numLinesToCollect lines and echoing each to our stderr when usesConsole is set. logError
 * blocks until that reading ends, whether at stream end, on interruption or on an I/O error, then
 * logs the kept lines.
 */
package hydraulic.shell.impl

import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.utils.concurrency.signalBlocking

import java.io.IOException
import java.io.InputStream
import java.util.ArrayDeque
import java.util.concurrent.CompletableFuture.supplyAsync

import org.tinylog.Level
import org.tinylog.kotlin.Logger

internal class StdErrCollector(private val stream: InputStream, private val numLinesToCollect: Int, private val logAtLevel: Level, usesConsole: Boolean) {
    val asyncCollectLines = supplyAsync { // stderr, collects lines from the child process
        val outLines: ArrayDeque<String> = ArrayDeque()
        try {
            // Cancellability.
            signalBlocking {
                stream.bufferedReader().forEachLine { line ->
                    // Pass the line through to our own stderr when a console is in use.
                    if (usesConsole) System.err.println(line)
                    outLines.offerLast(line)
                    if (outLines.size > numLinesToCollect) outLines.removeFirst()
                }
            }
        } catch (e: java.lang.InterruptedException) {
            // Ignore it.
        } catch (e: IOException) {
            // Ignore it
        }
        outLines.toList()
    }
    fun logError(msg: String) {
        val errorLines = asyncCollectLines.get().takeIf { it.isNotEmpty() }
        val attachment: String = errorLines?.joinToLines() ?: "<no stderr output>"
        // Any level other than WARN logs at debug.
        if (logAtLevel == Level.WARN)
            Logger.warn("$msg. Last lines of stderr output are:\n{}", attachment)
        else
            Logger.debug("$msg. Last lines of stderr output are:\n{}", attachment)
    }
}
