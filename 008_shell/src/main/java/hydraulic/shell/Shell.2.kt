package hydraulic.shell

import dev.hydraulic.progress.api.ProgressReport
import hydraulic.shell.impl.extractImpl
import hydraulic.shell.impl.hashImpl
import hydraulic.shell.impl.makeHTTPRequest
import hydraulic.shell.impl.wgetImpl
import hydraulic.shell.impl.zipImpl
import hydraulic.utils.os.CurrentOperatingSystem
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpResponse
import java.nio.file.AccessDeniedException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import kotlin.io.path.absolute
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteExisting
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isHidden
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.pathString
import org.tinylog.kotlin.Logger

/**
 * Wraps file, download, hash and archive operations around a working directory. Set dir with cd
 * before anything else: dir is lateinit, so mktmp, rm(String) and the glob check throw
 * UninitializedPropertyAccessException until it is set.
 */
class Shell : AutoCloseable, ProgressReport.Trackable {
    /**
     * Only mktmp adds to this list, once the temporary directory has been created and made
     * absolute.
     */
    private val toDelete = ArrayList<Path>()

    /**
     * The current 'directory' this shell is working from.
     * */
    internal lateinit var dir: Path private set

    private var autoCreateDirectoriesOnChange = false

    var wgetOptions = WgetOptions()

    var extractOptions = ExtractOptions()

    /**
     * The andCreate default is read from autoCreateDirectoriesOnChange at each call, so later
     * changes to that flag affect later calls.
     */
    @JvmOverloads
    fun cd(directory: String, andCreate: Boolean = autoCreateDirectoriesOnChange)
        = cd0(path(directory), andCreate)
    @JvmOverloads
    fun cd(directory: Path, andCreate: Boolean = autoCreateDirectoriesOnChange)
        = cd0(path(directory), andCreate)

    /**
     * dir changes only after the checks pass. A missing path is created or raises
     * FileNotFoundException, and an existing non-directory fails require with
     * IllegalArgumentException.
     */
    private fun cd0(p: Path, andCreate: Boolean): Path {
        if (!p.exists()) {
            if (andCreate) {
                p.createDirectories()
            } else {
                throw FileNotFoundException(p.pathString)
            }
        } else {
            require(p.isDirectory())
        }

        log("cd {}", p)
        dir = p
        return p
    }

    /**
     * Create a temporary directory.
     * It is registered for deletion.
     * */
    @JvmOverloads
    fun mktmp(location: Path? = null): Path {
        // An explicit location wins. On the default file system the system temp directory is used.
        // Other file systems have none, so "<root>/tmp" of dir's file system is created if absent
        // and used.
        val t = (
            if (location != null) {
                createTempDirectory(location, ".tmp-")
            } else if (dir.fileSystem == FileSystems.getDefault()) {
                createTempDirectory(".tmp-")
            } else {
                val td = dir.root / "tmp"
                td.createDirectories()
                createTempDirectory(td, ".tmp-")
            }
        ).absolute()

        // Hiding is best effort. A file system without the DOS attribute view throws
        // UnsupportedOperationException, and the directory is still returned.
        if (CurrentOperatingSystem.isRunningOnWindows()) {
            try {
                Files.setAttribute(t, "dos:hidden", true)
            } catch (u: UnsupportedOperationException) { /* Ignore */ }
        }

        toDelete.add(t)
        log("mktmp -> {}", t)
        return t
    }

    fun mkdir(target: Path): Path {
        val fi = path(target)
        log("mkdir -p {}", fi)
        fi.createDirectories()
        return fi
    }

    fun mkdir(target: String)
        = mkdir(path(target))

    /**
     * ExecutionException is unwrapped so rm sees the underlying exception, such as
     * AccessDeniedException, and can retry.
     */
    private fun deleteDirectory(root: Path) {
        try {
            parallelWalk(root) {
                it.deleteIfExists()
            }
        } catch (e: ExecutionException) {
            throw e.cause!!
        }
    }

    /**
     * Delete a file or directory (recursively).
     * If it does not succeed, throw an exception.
     * */
    fun rm(path: String) {
        // Only the last path segment is checked for glob characters. Each match is removed on its
        // own, and an empty match list deletes nothing.
        if (hasGlobChars(path) != null) {
            for (p in ls(path)) {
                rm(p)
            }
        } else {
            rm(dir / path)
        }
    }

    /**
     * Delete a file or directory (recursively).
     * If it does not succeed, throw an exception.
     * */
    fun rm(path: Path) {
        log("rm {}", path)

        // NOFOLLOW_LINKS makes a symlink, even a dangling one, be deleted itself rather than its
        // target.
        if (!path.exists(LinkOption.NOFOLLOW_LINKS)) {
            return
        } else if (path in path.fileSystem.rootDirectories) {
            throw IllegalArgumentException("Cowardly refusing to recursively delete the root of the filesystem.")
        } else if (!path.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
            // A single file gets one retry after chmod. A second AccessDeniedException propagates.
            try {
                path.deleteExisting()
            } catch (t: AccessDeniedException) {
                chmod(path, "+w", "")
                path.deleteExisting()
            }
            return
        }

        val resolved = path(path)

        // A directory also gets exactly one retry after chmod. Further failures propagate.
        try {
            deleteDirectory(resolved)
        } catch (t: AccessDeniedException) {
            Logger.warn("Setting +w on $path for delete due to AccessDeniedException.")
            chmod(resolved, "+w", "+w")
            deleteDirectory(resolved)
        }
    }

    /**
     * List the contents of a directory optionally including or excluding hidden files (default: true).
     * */
    @JvmOverloads
    fun ls(pathStr: String = ".", includeHidden: Boolean = true): List<Path> {
        // Get the list...
        var list = (
            hasGlobChars(pathStr)
                ?.let {
                    path(pathStr.removeSuffix(it)).listDirectoryEntries(it)
                }
                ?: run {
                    val asDir = path(pathStr)
                    if (asDir.isDirectory()) {
                        asDir.listDirectoryEntries()
                    } else if (asDir.exists()) {
                        listOf(asDir)
                    } else {
                        throw FileNotFoundException(pathStr)
                    }
                }
        ).map(Path::normalize).toMutableList()

        if (!includeHidden) {
            // Filter out the hidden files.
            list.removeIf(Path::isHidden)
        }

        // Only file names are logged, not full paths.
        log("ls {} -> {}", pathStr, list.map { it.fileName.toString() }.joinToString(" ", transform = { it }))

        return list
    }

    /**
     * List the contents of a directory optionally including or excluding hidden files (default: true).
     * */
    fun ls(path: Path, includeHidden: Boolean = true)
        = ls(path.toString(), includeHidden)

    /**
     * Returns the last segment if it contains '*', '?' or '{', otherwise null. Splitting on both
     * the file system separator and "/" gives "b*.txt" for both "a\b*.txt" and "a/b*.txt" on
     * Windows. Glob characters in earlier segments are ignored.
     */
    private fun hasGlobChars(path: String)
        = listOf('*', '?', '{')
            .let { chars ->
                path.split(dir.fileSystem.separator, "/").last()
                    .takeIf { stripped -> chars.any { it in stripped } }
            }

    /**
     * Download a file.
     * @param to If `null` it will be a file in the working directory.
     * */
    @JvmOverloads
    fun wget(url: String, to: String? = null)
        = wget(URI(url), path(to.orEmpty()))

    /**
     * Download a file.
     * @param to If `null` it will be a file in the working directory.
     * */
    fun wget(url: URI, to: Path? = null)
        = wgetImpl(url, to ?: dir, wgetOptions)

    /**
     * Download a file.
     * @param to The file to save the contents of the remote file to.
     * */
    fun wget(url: String, to: Path): Path
        = wgetImpl(URI(url), to, wgetOptions)

    /**
     * GET a URI and return InputStream.
     * @param url The URL to `GET`.
     * */
    fun wgetAsStream(url: URI): HttpResponse<InputStream>
        = makeHTTPRequest(url, wgetOptions, HttpResponse.BodyHandlers.ofInputStream())

    /**
     * GET a URI and return InputStream.
     * @param url The URL to `GET`.
     * */
    fun wgetAsStream(url: String): HttpResponse<InputStream>
        = wgetAsStream(URI(url))

    /**
     * GET a URI as String.
     * @param url The URL to `GET`.
     * */
    fun wgetAsString(url: URI): HttpResponse<String>
        = makeHTTPRequest(url, wgetOptions, HttpResponse.BodyHandlers.ofString())

    /**
     * GET a URI as String.
     * @param url The URL to `GET`.
     * */
    fun wgetAsString(url: String): HttpResponse<String>
        = wgetAsString(URI(url))

    /**
     * Get the SHA-256 digest of a file.
     * */
    fun sha256(file: Path): String {
        return hash(file, "SHA-256")
    }

    /**
     * Get the SHA-256 digest of a file.
     * */
    fun sha256(file: String): String {
        return sha256(path(file))
    }

    /**
     * Take a digest of a file.
     * @param path The file to take the hash of.
     * @param algorithm The algorithm to use. E.g. `SHA-256`
     * */
    fun hash(path: Path, algorithm: String): String {
        return hashImpl(algorithm, path)
    }

    /**
     * Take a digest of a file.
     * @param file The file to take the hash of.
     * @param algorithm The algorithm to use. E.g. `SHA-256`
     * */
    fun hash(file: String, algorithm: String): String {
        return hash(path(file), algorithm)
    }

    /**
     * Zip up a file or directory into a ZIP file.
     * @param source The file or directory to zip up.
     * @param destination The location to write the ZIP to.
     * */
    fun zip(source: Path, destination: Path) {
        zipImpl(source, destination)
    }

    /**
     * Zip up a file or directory into a ZIP file.
     * @param source The file or directory to zip up.
     * @param destination The location to write the ZIP to.
     * */
    fun zip(source: String, destination: String) {
        zip(path(source), path(destination))
    }

    /**
     * Zip up a file or directory into a ZIP file.
     * @param source The file or directory to zip up.
     * @param destination The location to write the ZIP to.
     * */
    fun zip(source: String, destination: Path) {
        zip(path(source), destination)
    }

    /**
     * Zip up a file or directory into a ZIP file.
     * @param source The file or directory to zip up.
     * @param destination The location to write the ZIP to.
     * */
    fun zip(source: Path, destination: String) {
        zip(source, path(destination))
    }

    /**
     * Extract an archive to a given destination.
     * @param file The archive file to extract.
     * @param destinationDirectory The location to extract the files to.
     * */
    @JvmOverloads
    fun extract(file: Path, destinationDirectory: Path? = null, options: ExtractOptions = extractOptions) {
        extractImpl(file, destinationDirectory, options)
    }

    /**
     * Extract an archive to a given destination.
     * @param file The archive file to extract.
     * @param destinationDirectory The location to extract the files to.
     * */
    @JvmOverloads
    fun extract(file: String, destinationDirectory: String? = null, options: ExtractOptions = extractOptions) {
        extract(
            file = path(file),
            destinationDirectory = destinationDirectory?.let { path(it) },
            options = options
        )
    }

    /**
     * Extract an archive to a given destination.
     * @param file The archive file to extract.
     * @param destinationDirectory The location to extract the files to.
     * */
    @JvmOverloads
    fun extract(file: Path, destinationDirectory: String, options: ExtractOptions = extractOptions) {
        extract(path(file), path(destinationDirectory), options)
    }

    /**
     * Unzip a ZIP file.
     * @param file The ZIP archive to extract.
     * @param destinationDirectory The location to extract the files to.
     * */
    fun unzip(file: Path, destinationDirectory: Path? = null) {
        extract(file, destinationDirectory)
    }

    /**
     * Unzip a ZIP file.
     * @param file The ZIP archive to extract.
     * @param destinationDirectory The location to extract the files to.
     * */
    fun unzip(file: String, destinationDirectory: Path) {
        unzip(path(file), destinationDirectory)
    }

    /**
     * Unzip a ZIP file.
     * @param file The ZIP archive to extract.
     * @param destinationDirectory The location to extract the files to.
     * */
    fun unzip(file: String, destinationDirectory: String? = null) {
        extract(file, destinationDirectory)
    }

    /**
     * Options for [extract]. 
     * */
    inner class ExtractOptions {
        /**
         * As an inner class, each instance is tied to the Shell that created it.
         */
        var remapSpec: RemapSpec? = null
        var skipSingleRoot: Boolean = false

        /**
         * Copies both fields, and the copy shares the same RemapSpec instance.
         */
        internal fun duplicate() = ExtractOptions().apply {
            remapSpec = this@ExtractOptions.remapSpec
            skipSingleRoot = this@ExtractOptions.skipSingleRoot
        }
    }
}
