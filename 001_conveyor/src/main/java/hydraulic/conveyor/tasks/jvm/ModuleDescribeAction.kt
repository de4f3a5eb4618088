/*
 * Runs the supplied jar command with --describe-module on a JAR for the given release, inside the
 * cache path, so the module description goes to module.txt.
 */
package hydraulic.conveyor.tasks.jvm

import hydraulic.shell.Shell

import java.nio.file.Path

internal class ModuleDescribeAction(private val withJarCmd: String,
                                   private val jar: Path, private val releaseVer: Int) :(Path) -> Unit{
    override fun invoke(cachePath: Path) {
        // A new shell rooted at the cache path is opened for this call, and use closes it even if
        // the command throws.
        Shell.at(cachePath).use { shell  ->
                shell(
                    "$withJarCmd --describe-module -f '$jar' --release $releaseVer >module.txt >log:trace"
                )
            }
    }
}
