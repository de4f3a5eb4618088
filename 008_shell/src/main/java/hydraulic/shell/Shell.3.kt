package hydraulic.shell

import dev.hydraulic.progress.api.ProgressReport
import hydraulic.shell.impl.archiveImpl
import hydraulic.shell.impl.cpImpl
import hydraulic.shell.impl.tarImpl
import hydraulic.utils.os.CurrentOperatingSystem
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.notExists
import kotlin.io.path.readText
import kotlin.io.path.relativeTo
import kotlin.text.Charsets

class Shell : AutoCloseable, ProgressReport.Trackable {
    private var dir: Path

    /**
     * Link content and link location are the same as
     * `ln -s <linkContent> <linkLocation>`
     *
     * An existing file at the link location that isn't a directory is replaced without warning.
     *
     * Caution: on Windows, creating a symbolic link to a non-existent target is refused, because it
     * isn't reliable there. Link to a target that exists instead.
     */
    fun symLink(linkContent: Path, linkLocation: Path) {
        // Only a non-directory is removed. An existing directory at linkLocation stays, so
        // createSymbolicLink rejects it with FileAlreadyExistsException.
        if (Files.exists(linkLocation)) {
            if (!Files.isDirectory(linkLocation)) {
                Files.delete(linkLocation)
            }
        }
        log("ln -s $linkContent {}", linkLocation)
        // linkContent is resolved against the link's parent directory, the way a relative symlink
        // is read. An absolute linkContent replaces the parent entirely.
        val targetPath = linkLocation.parent / linkContent
        // On Windows, any link whose target does not exist yet is refused. On other systems
        // dangling links are allowed.
        val isWindowsWithoutDeveloperMode = !Files.exists(targetPath) && CurrentOperatingSystem.isRunningOnWindows()
        if (isWindowsWithoutDeveloperMode) {
            throw UnsupportedOperationException(
                "Creating symbolic link to non-existent target. " +
                        "This is not reliable on Windows, please see API docs of " +
                        "Shell.symLink for more detail.\n" +
                        "$linkLocation -> $linkContent"
            )
        }
        Files.createSymbolicLink(linkLocation, linkContent)
    }

    fun symLink(linkContent: String, linkLocation: String) {
        // The target is parsed on the link location's file system, so both paths come from the
        // same provider.
        path(linkLocation).let { symLink(it.fileSystem.getPath(linkContent), it) }
    }

    fun symLink(linkContent: String, linkLocation: Path) {
        symLink(linkLocation.fileSystem.getPath(linkContent), linkLocation)
    }

    fun symLink(linkContent: Path, linkLocation: String) {
        symLink(linkContent, path(linkLocation))
    }

    private fun hardLinkOrCopy(linkLocation: Path, linkTarget: Path) {
        // Files.createLink and Files.copy both fail if linkLocation exists, so any earlier entry
        // is removed first and a second run replaces rather than fails.
        linkLocation.deleteIfExists()
        try {
            Files.createLink(linkLocation, linkTarget)
        } catch (e: FileSystemException) {
            log("Could not hard link, falling back to copy: ${e.message}: $linkLocation -> $linkTarget")
            Files.copy(linkTarget, linkLocation)
        }
    }

    /**
     * Hard links [source] to [target], recursing into directories.
     *
     * Symbolic links inside a source directory are recreated, and files are copied when hard linking fails.
     * A file source goes into [target] when that is a directory, otherwise it becomes [target].
     */
    private fun hardLinkImpl(source: Path, target: Path) {
        log("ln -R {} {}", source, target)
        // A missing source fails fast with IllegalArgumentException.
        require(source.exists())
        // Creating the target first lets a directory source take the directory branch below even
        // when the target was absent.
        if (source.isDirectory() && target.notExists()) {
            target.createDirectories()
        }
        when {
            source.isDirectory() && target.isDirectory() -> {
                /* Make relative again, the dest should be a copy of source and the relative
                 * subdirectories should be the same.
                 */
                parallelWalk(source) { sourceFile ->
                    if (sourceFile != source && !sourceFile.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
                        val localDest = target / sourceFile.relativeTo(source)
                        localDest.parent.createDirectories()
                        if (sourceFile.isSymbolicLink()) {
                            // createSymbolicLink refuses an existing path, so a previous entry at
                            // the destination is removed first.
                            localDest.deleteIfExists()
                            try {
                                // The link text is copied as is, so a relative link resolves
                                // against its new location.
                                val symTarget = Files.readSymbolicLink(sourceFile)
                                Files.createSymbolicLink(
                                    localDest,
                                    symTarget
                                )
                            } catch (e: FileSystemException) {
                                if (CurrentOperatingSystem.isRunningOnWindows()) {
                                    throw FileSystemException(
                                        localDest.toString(), localDest.toString(),
                                        "Couldn't create symlink: make sure you enabled Windows developer mode from " +
                                                "the Settings app, and aren't targeting an unusual filing system like " +
                                                "a cross-VM mount."
                                    )
                                }
                                throw FileSystemException(
                                    localDest.toString(), localDest.toString(),
                                    "Couldn't create symlink: are you targeting an unusual filing system that doesn't " +
                                            "support symlinks?"
                                )
                            }
                        } else {
                            hardLinkOrCopy(localDest, sourceFile)
                        }
                    } else {
                        // The root has an empty relative path, so it maps to target itself.
                        check(sourceFile.isDirectory())
                        (target / sourceFile.relativeTo(source)).createDirectories()
                    }
                }
            }
            // source is a file and target is a file or doesn't exist
            source.isRegularFile() && (!target.isDirectory() || target.notExists()) -> {
                hardLinkOrCopy(target, source)
            }
            source.isRegularFile() && target.isDirectory() -> {
                // A file going into a directory keeps its file name, as `ln file dir/` does.
                hardLinkOrCopy(target / source.fileName, source)
            }
            else -> {
                // Reached when a directory source meets an existing non-directory target.
                throw IllegalStateException(
                    "Bad combination of source/dest types: source ${if (source.isDirectory()) "is a directory" else "is a file"}, " +
                            "target ${if (target.isDirectory()) "is a directory" else "is a file"}"
                )
            }
        }
    }

    fun hardLink(source: Path, destination: Path) {
        hardLinkImpl(path(source), path(destination))
    }

    fun hardLink(source: String, destination: String) {
        hardLinkImpl(path(source), path(destination))
    }

    fun hardLink(source: String, destination: Path) {
        hardLinkImpl(path(source), destination)
    }

    fun hardLink(source: Path, destination: String) {
        hardLinkImpl(source, path(destination))
    }


    /**
     * With no destination, links go into the shell's current directory.
     */
    fun hardLink(source: String) {
        hardLinkImpl(path(source), dir)
    }

    fun hardLink(source: Path) {
        hardLinkImpl(path(source), dir)
    }

    fun mv(from: Path, to: Path) {
        mv0(path(from), path(to))
    }

    private fun mv0(from: Path, to: Path) {
        try {
            log("mv {} {}", from, to)
            // REPLACE_EXISTING replaces a file or an empty directory. A non-empty directory at
            // `to` raises DirectoryNotEmptyException, which is handled below as a merge.
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: DirectoryNotEmptyException) {
            // A merge is only possible into an existing directory.
            if (!to.isDirectory()) {
                throw e
            }
            if (from.isRegularFile()) {
                Files.move(from, to / from.fileName, StandardCopyOption.REPLACE_EXISTING)
                return
            }
            // Recursive move
            parallelWalk(from) { file ->
                val relative = file.relativeTo(from)
                // An empty relative path is `from` itself. It is deleted last, once emptied.
                if (relative.toString().isNotEmpty()) {
                    val localDest = to / relative
                    if (file.isDirectory() && !file.isSymbolicLink()) {
                        // A directory is only deleted when empty. Leftover entries stop the merge
                        // with a tree listing.
                        if (file.listDirectoryEntries().isNotEmpty()) {
                            throw IllegalStateException(
                                "Path not empty during merge move: ${file}:\n" +
                                        tree(file)
                            )
                        }
                        Files.delete(file)
                    } else {
                        // Subdirectories absent from `to` are created so nested files can land.
                        localDest.parent.createDirectories()
                        // A file with the same relative path in `to` is overwritten.
                        Files.move(file, localDest, StandardCopyOption.REPLACE_EXISTING)
                    }
                } else {
                    try {
                        Files.delete(file)
                    } catch (e: DirectoryNotEmptyException) {
                        throw IllegalStateException("Directory not empty: $file\n${tree(file)}", e)
                    }
                }
            }
        }
    }

    fun mv(from: String, to: String) {
        mv(path(from), path(to))
    }

    fun mv(from: Path, to: String) {
        mv(from, path(to))
    }

    fun mv(from: String, to: Path) {
        mv(path(from), to)
    }

    fun unzip(file: Path, destinationDirectory: String) {
        extract(file, destinationDirectory)
    }

    private var copyOptions: CopyOptions

    /**
     * A Path carries no trailing-slash hint, so false is passed.
     */
    fun cp(source: Path, dest: Path) {
        cpImpl(
            path(source), path(dest), "Preparing to copy file tree",
            "Copying %d file(s)", copyOptions.remapSpec, false
        )
    }

    fun cp(source: String, dest: String) {
        // The hint is read from the raw string because a Path drops a trailing separator. For
        // example, "out/" marks out as a directory.
        val destinationHasSlash = dest.endsWith('/') || dest.endsWith(dir.fileSystem.separator)
        cpImpl(
            path(source), path(dest), "Preparing to copy file tree",
            "Copying %d file(s)", copyOptions.remapSpec, destinationHasSlash
        )
    }

    fun cp(source: Path, dest: String) {
        val destinationHasSlash = dest.endsWith('/') || dest.endsWith(dir.fileSystem.separator)
        cpImpl(
            source, path(dest), "Preparing to copy file tree",
            "Copying %d file(s)", copyOptions.remapSpec, destinationHasSlash
        )
    }

    fun cp(source: String, dest: Path) {
        cpImpl(
            path(source), dest, "Preparing to copy file tree",
            "Copying %d file(s)", copyOptions.remapSpec, false
        )
    }

    private var tarOptions: TarOptions

    fun tar(source: Path, destination: Path): Path {
        // tarImpl takes the destination first, the reverse of this method's order.
        return tarImpl(destination, source, tarOptions)
    }

    fun tar(source: String, destination: String): Path {
        return tar(path(source), path(destination))
    }

    fun tar(source: Path, destination: String): Path {
        return tar(path(source), path(destination))
    }

    fun tar(source: String, destination: Path): Path {
        return tar(path(source), path(destination))
    }

    fun archive(source: Path, destinationFile: Path) {
        archiveImpl(source, destinationFile)
    }

    fun archive(source: String, destinationFile: String) {
        archive(path(source), path(destinationFile))
    }

    fun archive(source: Path, destinationFile: String) {
        archive(source, path(destinationFile))
    }

    fun archive(source: String, destinationFile: Path) {
        archive(path(source), destinationFile)
    }

    fun read(path: Path): String = path(path).readText()

    fun read(path: String): String = path(path).readText()

    /**
     * UTF-8 matches readText's default, so read and readLines decode files the same way.
     */
    fun readLines(path: Path): List<String> = Files.readAllLines(path(path), Charsets.UTF_8)

    fun readLines(path: String): List<String> = Files.readAllLines(path(path), Charsets.UTF_8)

}
