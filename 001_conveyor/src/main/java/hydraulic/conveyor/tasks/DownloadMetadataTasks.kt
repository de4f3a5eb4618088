package hydraulic.conveyor.tasks

import hydraulic.factory.tasks.BuildTask
import java.util.Properties

/**
 * Fetches the metadata a download site publishes about its releases (e.g. the versions it knows, by CPU). Only the
 * type the appcast base reads is here; no site task exists in this code.
 */
abstract class DownloadMetadataTask : BuildTask {
    /** The site's metadata, or null when the site has none yet (a first release). */
    abstract val ignoringKnownCornerCases: Properties?
}

/** The metadata of the site the app was published to before it moved. */
abstract class DownloadOldSiteMetadataTask : DownloadMetadataTask()
