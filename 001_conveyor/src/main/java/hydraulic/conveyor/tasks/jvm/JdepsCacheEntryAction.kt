/*
 * Moves the supplied shell into the cache entry directory and then runs the task's jdeps command
 * on the path there, with a jdeps redirection.
 */
package hydraulic.conveyor.tasks.jvm

import hydraulic.shell.Shell

import java.nio.file.Path

internal class JdepsCacheEntryAction(private val shell: Shell, private val task: ProcessedJarsTask, private val path: Path) :
    (Path) -> Unit {
    override fun invoke(cacheEntry: Path) {
        shell.cd(cacheEntry)
        shell("${task.jdepsCmd} '$path' >jdeps")
    }
}
