/*
 * Builds an AppConfig through a throwaway Conveyor whose configuration and cache folders sit under
 * dir. Progress is dropped, and token redaction and telemetry do nothing. The build file path is
 * assigned before config is read.
 */
package hydraulic.conveyor

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.IgnoreProgress
import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.config.views.AppConfig
import java.nio.file.Path

/** Loads [buildFile] the way the `conveyor` command does, with per-user settings and caches under [dir]. */
fun loadAppConfig(buildFile: Path, dir: Path): AppConfig {
    // Each override pins one piece of per-user state, so a test never touches the real user
    // folders or sends anything.
    val conveyor = object : Conveyor() {
        override val pathToConfiguration: Path = dir.resolve("conf")
        override val pathToCache: Path = dir.resolve("cache")
        override var progressTracker: ProgressReport.Tracker = IgnoreProgress
        override fun trackProgressWith(tracker: ProgressReport.Tracker) = also { progressTracker = tracker }
        override fun redactToken(token: String) {}
        override fun submitAsTelemetry(tag: String, message: String) {}
    }
    conveyor.buildFilePath = buildFile
    return conveyor.config
}
