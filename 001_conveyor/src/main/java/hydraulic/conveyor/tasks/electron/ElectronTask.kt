package hydraulic.conveyor.tasks.electron

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.ElectronConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Path

/**
 * The Electron runtime (its `Electron.app` as [result]) an Electron app is packaged with. This build has no such
 * task, so apps are packaged as JVM or native apps; the type is what the Mac app task optionally depends on.
 */
abstract class ElectronTask : BuildTaskWithResult<Path>, Summarizable {
    abstract val config: ElectronConfig
    abstract val electronVersion: String
}

/** Packs the app's files in [dir] into `app.asar`, or leaves them as they are: this build packages no Electron apps. */
@Suppress("UNUSED_PARAMETER")
fun moveOrBuildASAR(shell: Shell, build: ConveyorBuildContext, electronConfig: ElectronConfig, dir: String) {
    // Every call fails with a UserError, whatever the arguments, so no files are moved or packed.
    throw UserError("Electron apps can't be packaged by this build.")
}
