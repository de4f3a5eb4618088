/*
 * Formats a (path, label) pair as the label, a space, then the path relative to the shell's
 * directory. For example, (/w/lib/a.jar, "m") with the directory /w gives "m lib/a.jar".
 */
package hydraulic.conveyor.tasks.jvm

import hydraulic.shell.Shell

import java.nio.file.Path

import kotlin.io.path.relativeTo

internal class ModularJarCacheEntryText(private val shell: Shell) : (Pair<Path, String>) -> String {
    override fun invoke(it: Pair<Path, String>): String =
        it.second + " " + it.first.relativeTo(shell.dir())
}
