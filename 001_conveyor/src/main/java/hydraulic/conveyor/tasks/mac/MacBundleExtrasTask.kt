package hydraulic.conveyor.tasks.mac

import hydraulic.config.read
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.name
import org.tinylog.kotlin.Logger

/**
 * Files merged into the app bundle's `Contents` folder: the Sparkle update framework from the directories listed in
 * `app.mac.sparkle-framework`, as `Frameworks/Sparkle.framework`. Without that key the folder is empty and the app
 * gets no Sparkle framework (this build bundles none of its own).
 */
@MacMachineScope
class MacBundleExtrasTask(build: ConveyorBuildContext, appConfig: AppConfig) : CachedTreeTask(build) {
    /**
     * A missing key reads as an empty list, so the task still runs and yields just an empty
     * Frameworks folder.
     */
    private val sparkleFramework: List<Path> = appConfig.outerConfig.read<List<Path>>("app.mac.sparkle-framework").orEmpty()

    /**
     * The key has one path per line, so editing or reordering the list changes it, but changing
     * what the folders hold does not.
     */
    override val cacheKey: String
        get() = sparkleFramework.joinToString("\n")

    // The framework folders are outside the cache and may change under the same key, so they are copied again.
    override fun getDesiredCacheMode() = if (sparkleFramework.isEmpty()) CacheMode.IMMUTABLE else CacheMode.RERUN

    override fun build(shell: Shell) {
        // This is made even with no framework listed, so Contents always gets a Frameworks folder.
        shell.mkdir("Frameworks")
        if (sparkleFramework.isEmpty()) Logger.debug { "No app.mac.sparkle-framework is given, so the bundle has no Sparkle framework." }
        for (dir in sparkleFramework) {
            // Each entry is checked before it is copied, so a bad path fails the build with the
            // config key named.
            UserError.verify(dir.isDirectory(), "app.mac.sparkle-framework lists ${dir}, which is not a directory.")
            shell.cp(dir, shell.mkdir("Frameworks/Sparkle.framework"))
            Logger.debug { "Bundling ${dir.name} as Sparkle.framework" }
        }
    }
}
