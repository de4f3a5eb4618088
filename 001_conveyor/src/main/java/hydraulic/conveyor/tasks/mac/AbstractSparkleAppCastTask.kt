/*
 * Holds the shared logic of a cached Sparkle appcast task for one Mac machine. It picks the
 * notarized ZIP task, or else the unnotarized one, and reads per-CPU "version:hash" lists from the
 * current metadata and from the optional old-site metadata. It merges those lists into a map
 * sorted by version. computeDeltas fetches the newest of the previous ZIPs through the disk cache
 * into a temp directory, checking each against its recorded fingerprint. build stores the freshly
 * built ZIP under the same cache-key layout, and cacheKey needs siteConfig to be non-null.
 */
package hydraulic.conveyor.tasks.mac

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.mimetyped.MimeTypedString

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.DownloadSiteInfo
import hydraulic.conveyor.mac.AppCastRenderer
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.tasks.DownloadMetadataTask
import hydraulic.conveyor.tasks.DownloadOldSiteMetadataTask
import hydraulic.conveyor.tasks.MacZipTask
import hydraulic.conveyor.tasks.NotarizedMacZipTask
import hydraulic.conveyor.tasks.UnnotarizedMacZipTask
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.checkNonBlank
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.unreachable
import hydraulic.utils.hashing.fingerprint
import hydraulic.utils.text.ComparableVersion

import java.net.URI
import java.nio.file.Path
import java.util.Properties
import java.util.SortedMap

import kotlin.io.path.div

import org.tinylog.Logger

abstract class AbstractSparkleAppCastTask(
    build: ConveyorBuildContext,
    appConfig: AppConfig,
    private val keys: MacKeys,

    private val machine: Machine,

    private val metadataTask: DownloadMetadataTask,

    @field:OptionalDependency
    private var oldMetadataTask: DownloadOldSiteMetadataTask?,

    @field:OptionalDependency
    private var unnotarized: UnnotarizedMacZipTask?,

    @field:OptionalDependency
    private var notarized: NotarizedMacZipTask?,

    private val siteConfig: DownloadSiteInfo?,

    private val enclosureSite: DownloadSiteInfo,
) : CachedTreeTask(build, 18) {
    private val fsname = appConfig.fsname
    private val appDisplayName = appConfig.displayName
    /**
     * Version and revision joined with a dot, e.g. version "1.2" and revision 0 give "1.2.0"; the
     * ZIP names later drop only one trailing ".0".
     */
    protected val sparkleVersion = appConfig.version + '.' + appConfig.revision
    /**
     * Zero when there is no mac section or it gives no deltas count.
     */
    protected val maxPreviousVersions = appConfig.mac?.deltas ?: 0

    /**
     * Property read from both metadata files; the CPU identifier in it gives each architecture its
     * own version list.
     */
    protected val knownVersionsMetadataKey = "mac-" + machine.cpu.identifier + ".known-versions"

    /**
     * Computed once on first use. With no old-site task the previous side is an empty map.
     * Example: previous {1.0.0:a} and current {1.0.0:b, 1.1.0:c} merge to {1.0.0:b, 1.1.0:c}.
     */
    protected val previousVersionHashes : SortedMap<String, String> by lazy {
        val knownVersionsPreviousSite = loadPreviousVersions(oldMetadataTask?.ignoringKnownCornerCases)
        val knownVersionsCurrentSite = loadPreviousVersions(metadataTask.ignoringKnownCornerCases)

        // Entries of the current site take precedence; the result is sorted in ascending ComparableVersion order.
        (knownVersionsPreviousSite + knownVersionsCurrentSite).toSortedMap { v1, v2 -> ComparableVersion(v1).compareTo(ComparableVersion(v2)) }
    }

    /**
     * A reason from the superclass wins; otherwise the task is unavailable only when neither ZIP
     * task was injected.
     */
    override val taskUnavailability : BuildTask.Unavailable?
        get() {
            super.taskUnavailability?.let { return it }
            if (notarized == null && unnotarized == null)
                return BuildTask.DisabledByConfiguration("app.machines") // Mac CPUs not selected.
            return null
        }

    /**
     * Prefers the notarized ZIP; the case where both are null is the one taskUnavailability
     * reports as disabled.
     */
    fun getZipTask(): MacZipTask = notarized ?: unnotarized ?: unreachable()

    /**
     * Throws if siteConfig is null, so cacheKey and the 403/404 handling require a configured
     * site.
     */
    private fun getSiteBaseURL() : URI = siteConfig!!.baseURL

    /**
     * Parses comma-separated pairs, e.g. "1.0.0:h1,1.1.0:h2" becomes {1.0.0=h1, 1.1.0=h2}. A
     * missing file or key gives an empty map, a repeated version keeps its last hash, and an item
     * without ":" maps to itself, because both substring calls then return the whole string.
     */
    private fun loadPreviousVersions(properties: Properties?) : Map<String, String> {
        val knownVersions = properties?.getProperty(knownVersionsMetadataKey) ?: return mapOf<String, String>()
        return knownVersions.split(",").mapIndexed { index, s ->
            checkNonBlank(s.substringBefore(":")) to checkNonBlank(s.substringAfter(":"))
        }.toMap()
    }

    /**
     * Any change to these lines, including the notarized choice or the ZIP file name, changes the
     * key and forces a rebuild.
     */
    override val cacheKey
        get() = """
            Sparkle appcast for a ${if (notarized != null) "notarized" else "unnotarized"} package for $fsname $sparkleVersion: $appDisplayName
            URL: ${getSiteBaseURL()}
            Delta site: ${enclosureSite.baseURL}
            ZIP name: ${getZipTask().result.fileName}
            Max number of deltas: $maxPreviousVersions            
        """.trimIndent()

    /**
     * Example: a github.com base ending in "/releases/latest/download/" with version "1.2.0"
     * becomes "/releases/download/1.2/". Only one ".0" is removed, so "1.0.0" gives "1.0", and
     * other hosts are returned unchanged.
     */
    private fun computeRealURL(url: URI, version: String): URI {
        var newURL = url
        // GitHub /latest/download/ links are pointed at the download of the given version instead.
        if (url.host == "github.com" && url.path.contains("/latest/download/")) {
            newURL = URI(url.toASCIIString().replace("/latest/download/", "/download/${version.removeSuffix(".0")}/"))
        }
        return newURL
    }

    private class CacheMiss : Exception()

    /**
     * Handles only the most recent entries. A 403/404 or a fingerprint mismatch throws CacheMiss,
     * which skips just that version, while any other HTTP failure ends the build with a UserError.
     */
    private fun computeDeltas(shell: Shell) : List<AppCastRenderer.Delta> {
        // Only the most recent maxPreviousVersions versions get a delta.
        val previousVersions = previousVersionHashes.toMutableMap().trimToLast(maxPreviousVersions)

        if (previousVersions.isEmpty()) {
            // This is the first release, or no previous builds have been listed in the site feed.
            return listOf()
        }

        val currentDir = shell.dir()
        val ret = arrayListOf<AppCastRenderer.Delta>()

        shell.cd(shell.mktmp()) {
            fun normalize(version: String) = version.removeSuffix(".0")

            // The ZIPs of previous versions are named after their normalized version.
            for ((prevVersion, prevHash) in previousVersions) {
                // URI.resolve appends the file name only when the base path ends in "/": base
                // ".../downloads/" with fsname "app" and version "1.2.0" gives
                // ".../downloads/app-1.2.zip", while a base without the slash would lose its last
                // segment.
                val toDownload = computeRealURL(enclosureSite.baseURL, prevVersion).resolve(fsname + "-" + normalize(prevVersion) + ".zip")
                // Including the URL and the hash makes the cache key change when either of them changes.
                val subKeyStr = """
                    keys: ${keys.fingerprint}
                    site URL: $toDownload
                    hash: $prevHash
                    """.trimIndent()

                val zipName = "${fsname}-${normalize(prevVersion)}.zip"

                try {
                    // The stored file name includes the hash, so a ZIP republished with a new
                    // fingerprint does not share the old entry.
                    val zipFile = withCache(subKeyStr, "$zipName-$prevHash.zip") {
                        Logger.debug { "Cache miss for $subKeyStr, downloading" }

                        shell.div(shell.mktmp(), zipName).also { download ->
                            // On github.com, /latest/download/ links are rewritten to the download link of this version.
                            val realUrl = computeRealURL(toDownload, prevVersion)
                            try {
                                shell.wget(realUrl, download)
                            } catch (e: Shell.HttpException) {
                                // 403 and 404 are treated as an absent file. The warning is shown
                                // only when there is no old-site task or the site differs from the
                                // enclosure site, and it is silent otherwise.
                                if (e.statusCode in (403..404))  {
                                    if (oldMetadataTask == null || getSiteBaseURL() != enclosureSite.baseURL) {
                                        // This may not be an error, the file could simply not exist:
                                        PrintUtils.warnOnce(MimeTypedString.markdown("File $realUrl not found, no delta from version ${normalize(prevVersion)} will be generated${if (getSiteBaseURL() != enclosureSite.baseURL) " for the old site" else ""}."))
                                    }
                                    throw CacheMiss()
                                }
                                throw UserError("Download failed for $realUrl", e)
                            }
                            // Download succeeded, check it's the ZIP we want.
                            if (download.fingerprint() == prevHash) {
                                shell.mv(download, shell.div(it, zipName))
                            } else {
                                PrintUtils.warnOnce(MimeTypedString.markdown("The contents of $realUrl don't match the fingerprint, no delta from version ${normalize(prevVersion)} will be generated for this site."))
                                throw CacheMiss()
                            }
                        }
                    }
                    // Checks the file again on this path too, so an entry that was already cached
                    // is verified before being copied into the temp directory under zipName.
                    if (zipFile != null) {
                        // Check it's the ZIP we want.
                        if (zipFile.fingerprint() == prevHash) {
                            shell.cp(zipFile, zipName)
                        } else {
                            PrintUtils.warnOnce(MimeTypedString.markdown("The contents of $toDownload don't match the fingerprint, no delta from version ${normalize(prevVersion)} will be generated for this site."))
                            throw CacheMiss()
                        }
                    }
                } catch (e: CacheMiss) {
                    // The ZIP couldn't be used, so no delta is generated from this version.
                }
            }
        }
        return ret
    }

    /**
     * The task's output is the contents subdirectory that build fills.
     */
    override val pathToGet: Path
        get() = result / "contents"

    override fun build(shell: Shell) {
        with(shell) {
            cd("contents") {
                // The freshly built ZIP goes into the cache, so later builds can make deltas from it without downloading it.
                val zip = getZipTask().result
                val cacheKey = """
                    keys: ${keys.fingerprint}
                    site URL: ${computeRealURL(enclosureSite.baseURL, sparkleVersion).resolve(zip.fileName.toString())}
                    hash: ${zip.fingerprint()}
                    """.trimIndent()
                // Same three key lines as the lookup in computeDeltas, with sparkleVersion as the
                // version. When the ZIP is named fsname-normalizedVersion.zip, a later release
                // listing this version and hash can find it without downloading.
                withCache(cacheKey, "${zip.fileName}-${zip.fingerprint()}.zip") {
                    Logger.debug { "Creating hard link for freshly built $cacheKey" }
                    // A hard link puts the ZIP into the cache without copying its bytes.
                    hardLink(getZipTask().result, div(it, getZipTask().result.fileName))
                }
            }
        }
    }
}
