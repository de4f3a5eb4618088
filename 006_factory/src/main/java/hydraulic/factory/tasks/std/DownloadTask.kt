package hydraulic.factory.tasks.std

import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import java.net.URI
import java.nio.file.Path
import java.util.Base64
import kotlin.io.path.writeBytes
import org.tinylog.kotlin.Logger

/**
 * Downloads [url] (or, if that fails, one of [mirrors]: in the given order if [tryInOrder], else shuffled) into a cache
 * entry. The result is the downloaded file, named as in the URL. A `data:` URL carries its content as URL-safe Base64.
 */
class DownloadTask(
    buildContext: BuildContext,
    val url: URI,
    private val mirrors: List<URI> = emptyList(),
    private val tryInOrder: Boolean = false,
    private val httpHeaders: Map<String, String> = emptyMap(),
) : CachedTreeTask(buildContext) {
    /**
     * The last path segment. A data: URL has no path, and a path ending in "/" has no last
     * segment; both give "download".
     */
    private val fileName = url.path?.substringAfterLast('/')?.ifBlank { null } ?: "download"

    override val taskDisplayName get() = "Download $fileName"

    /**
     * Decoding a data: URL needs no network, so reruns of local tasks include it.
     */
    override val downloadsFromNetwork get() = url.scheme != "data"

    // Header values may be secrets, so only their names go into the key.
    override val cacheKey get() = (listOf(url) + mirrors).joinToString("\n") +
        httpHeaders.keys.sorted().joinToString("") { "\nHeader: $it" }

    override fun build(shell: Shell) {
        val target = shell.dir.resolve(fileName)
        // The whole scheme-specific part is decoded as URL-safe Base64, with no media type prefix.
        if (url.scheme == "data") return target.writeBytes(Base64.getUrlDecoder().decode(url.schemeSpecificPart))
        // The headers are added to the shell's wget options, so every candidate below is sent
        // them.
        shell.wgetOptions.headers.putAll(httpHeaders)
        // The primary URL is always tried first. Mirrors are shuffled unless tryInOrder is set.
        val candidates = listOf(url) + if (tryInOrder) mirrors else mirrors.shuffled()
        for ((index, candidate) in candidates.withIndex()) {
            try {
                shell.wget(candidate, target)
                return
            } catch (e: Exception) {
                // Only the last candidate's failure is thrown; earlier failures are logged and
                // skipped.
                if (index == candidates.lastIndex) throw e
                Logger.warn { "Download of $candidate failed (${e.message}), trying a mirror." }
            }
        }
    }

    override fun loadFrom(cacheEntry: Path): Path = cacheEntry.resolve(fileName)

    companion object {
        // The URL schemes build can handle.
        val supportedProtocols = setOf("http", "https", "data")
    }
}
