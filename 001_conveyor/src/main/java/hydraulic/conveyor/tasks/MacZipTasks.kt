package hydraulic.conveyor.tasks

import hydraulic.factory.tasks.BuildTaskWithResult
import java.nio.file.Path

/**
 * A ZIP of the Mac app bundle, as Sparkle downloads it. Only the types the appcast base reads are here; no ZIP task
 * exists in this code.
 */
abstract class MacZipTask : BuildTaskWithResult<Path>

/** The ZIP of an app that Apple's notary service has checked. */
abstract class NotarizedMacZipTask : MacZipTask()

/** The ZIP of an app that isn't notarized. */
abstract class UnnotarizedMacZipTask : MacZipTask()
