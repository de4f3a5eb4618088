/*
 * Lists the paths to be scanned with jdeps as bullets, each shown relative to the shell's
 * directory.
 */
package hydraulic.conveyor.tasks.jvm

import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.shell.Shell

import java.nio.file.Path

import kotlin.io.path.relativeTo

internal class JdepsScanListMessage(private val toScanWithJDeps: List<Path>,
                                   private val shell: Shell) : () -> String {
    override fun invoke(): String =
        "To scan with jdeps:\n" +
                toScanWithJDeps.bulletedList {
                    // The shell directory is read when the message is rendered, and relativeTo
                    // throws if a path has a different root.
                    it.relativeTo(shell.dir()).toString()
                }
}
