package hydraulic.utils.grabbag

import hydraulic.utils.error.UserError
import java.net.URI
import java.net.URISyntaxException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.streams.toList

/** Turns what users type (in config files and on the command line) into URLs. */
object UserInput {
    private val schemePattern = Regex("^[a-zA-Z][a-zA-Z0-9+.-]+:")
    private val globChars = setOf('*', '?', '{', '[')

    /** Parses an absolute URL, or fails with a [UserError] that names it. */
    fun url(text: String): URI = try {
        URI(text).also { if (it.scheme == null || it.host == null) throw URISyntaxException(text, "not an absolute URL") }
    } catch (e: URISyntaxException) {
        throw UserError("`$text` is not a valid URL: ${e.reason}", e)
    }

    /**
     * An input spec as URLs: a spec with a scheme (`https:`, `data:`, `task:` …) is one URL as it is. Anything else is
     * a local path, relative to [base] if given: a plain path gives its `file:` URL whether or not it exists, a glob
     * the `file:` URLs of the files it matches now, sorted.
     */
    fun lazyInputToURLs(base: Path?, spec: String): List<URI> {
        if (schemePattern.containsMatchIn(spec)) return listOf(URI(spec))
        val firstGlob = spec.indexOfFirst { it in globChars }
        if (firstGlob < 0) return listOf((base?.resolve(spec) ?: Path.of(spec)).toAbsolutePath().toUri())
        // Walk from the deepest directory that has no glob characters in it.
        val fixed = spec.substring(0, firstGlob).substringBeforeLast('/', "")
        val root = (base?.resolve(fixed) ?: Path.of(fixed)).toAbsolutePath()
        if (!root.isDirectory()) return emptyList()
        val matcher = FileSystems.getDefault().getPathMatcher("glob:" + spec.substring(if (fixed.isEmpty()) 0 else fixed.length + 1))
        return Files.walk(root).use { paths ->
            paths.filter { it != root && matcher.matches(root.relativize(it)) }.sorted().map { it.toUri() }.toList()
        }
    }
}
