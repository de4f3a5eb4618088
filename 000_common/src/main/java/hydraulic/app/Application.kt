package hydraulic.app

import dev.hydraulic.progress.api.ProgressReport
import java.nio.file.Path

/**
 * A command line program started through [hydraulic.app.impl.AppFrameworkRuntime]. The implementing class is the
 * picocli top-level command; its `main` builds an instance and hands it to the runtime.
 */
interface Application : ProgressReport.Trackable {
    /** Where progress of long operations is reported; the runtime's global tracker unless one was set. */
    val progressTracker: ProgressReport.Tracker

    /** The directory holding per-user settings. */
    val pathToConfiguration: Path

    /** The directory the runtime writes each run's log file to; none is written if null. */
    val pathToLogging: Path? get() = null

    /**
     * Narrows the return type so further calls can be chained on the application.
     */
    override fun trackProgressWith(tracker: ProgressReport.Tracker): Application

    /** Registers a secret so that the runtime masks it in what it prints. */
    fun redactToken(token: String)

    /**
     * The runtime's submitAsTelemetry writes such reports to the debug log, with registered tokens
     * masked.
     */
    fun submitAsTelemetry(tag: String, message: String)

    /** Called by the runtime after the arguments are parsed into the command objects and before the command runs. */
    fun preprocessArgs() {}

    /** Marks the top-level command class of a program, with the names its start-up class is written from. */
    @Target(AnnotationTarget.CLASS)
    annotation class Generate(val cliName: String, val vendor: String, val description: Array<String>)

    /**
     * What the runtime knows about a program: its names and [version]. [telemetry] and the two trailing values are
     * carried for the program and not read by the runtime.
     */
    class Metadata(
        val displayName: String,
        val cliName: String,
        val vendor: String,
        val version: String,
        val telemetry: Boolean,
        val description: String,
        val website: String?,
        val iconPath: String?,
    )
}
