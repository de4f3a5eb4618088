/*
 * Lists the paths to be scanned with jdeps as bullets that show only each file name, without its
 * directory.
 */
package hydraulic.conveyor.tasks.jvm

import hydraulic.kotlin.utils.text.bulletedList

import java.nio.file.Path

internal class JdepsScanMessage(private val toScan: List<Path>) : () -> String {
    override fun invoke(): String =
        "To scan with jdeps:\n" + toScan.bulletedList { it.fileName.toString() }
}
