/*
 * Copies a file, a symlink or a whole directory tree from a source path to a destination, which
 * may be on another file system, optionally renaming or excluding relative paths through a
 * RemapSpec. cpImpl sorts the source and destination into cases and dispatches: single files go
 * through possiblyTrackedCopyTo, a symlinked source is recreated, and directories go to
 * cpDirToDir. cpDirToDir walks the tree and runs copyFile for each entry, one after another over
 * an SSH session and in parallel otherwise. The workers share two concurrent maps, one of symlinks
 * to create and one of original directory modes. Directory modes are restored only after every
 * entry is copied, and symlinks are created last.
 */
package hydraulic.shell.impl

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.StreamsAndIterators
import hydraulic.kotlin.utils.fasterTransferTo
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.progress.safeParallelForEachWithProgress
import hydraulic.shell.RemapSpec
import hydraulic.shell.Shell
import hydraulic.utils.concurrency.Threading
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.unreachable
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.ConcurrentHashMap
import java.nio.file.FileSystemException
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.createSymbolicLinkPointingTo as createSymbolicLink
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.getPosixFilePermissions
import kotlin.io.path.isDirectory
import kotlin.io.path.isReadable
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.name
import kotlin.io.path.notExists
import kotlin.io.path.outputStream
import kotlin.io.path.readSymbolicLink
import org.tinylog.kotlin.Logger

/**
 * Tests the cases in order: a file into a directory, a file onto a file path, a symlinked source,
 * a directory onto an existing non-directory, and otherwise a directory into a directory.
 */
internal fun Shell.cpImpl(
    source: Path,
    destination: Path,
    prepareMessage: String,
    copyingMessage: String,
    remapSpec: RemapSpec?,
    forceDestDirectory: Boolean
) {
    val srcIsFile = !source.isDirectory()
    val srcIsSymlink = source.isSymbolicLink()
    // A missing destination counts as a file unless forceDestDirectory is set, because isDirectory
    // is false for paths that don't exist.
    val destIsDir = destination.isDirectory() || forceDestDirectory
    val destIsFile = !destIsDir

    // Only file sources get their destination prepared here: a forced destination is made as a
    // directory, otherwise its parent is created so the copy can open the target.
    if (destination.notExists() && srcIsFile) {
        if (forceDestDirectory) {
            destination.createDirectories()
        } else if (destination.parent?.exists() != true) {
            destination.parent!!.createDirectories()
        }
    }

    if (srcIsFile && destIsDir) {
        val relSrc = source.fileName
        // A null remap result means the file is excluded and nothing is copied.
        applyRemap(relSrc, destination, remapSpec)?.let { realDest ->
            val target = destination / realDest
            log("cp {} {}", source, target)
            source.possiblyTrackedCopyTo(target, progressTracker, copyingMessage)
        }
    } else if (srcIsFile && destIsFile) {
        if (remapSpec != null) {
            // Here the remap only decides exclusion, using the destination's last name component
            // with '/' separators; the remapped value itself isn't used.
            val lastPart = destination.name.replace(destination.fileSystem.separator, "/")
            val remapped = remapSpec.map(lastPart)
            if (remapped == null) {
                // File is excluded.
                return
            }
        }

        log("cp {} {}", source, destination)
        source.possiblyTrackedCopyTo(destination, progressTracker, copyingMessage)
    } else if (srcIsSymlink) {
        val target = source.readSymbolicLink()
        destination.deleteIfExists()
        destination.createSymbolicLink(target)
        log("cp {} {} -> {}", source, destination, target)
    } else if (destination.exists() && destIsFile) {
        require(destination.isDirectory()) {
            "Refusing to copy a directory ($source) onto a pre-existing file ($destination)"
        }
        unreachable("src = $source dest = $destination [${destination.exists()}/${destination.notExists()}/${destination.isDirectory()}]")
    } else {
        // Remaining case: a directory source whose destination is, or is forced to be, a
        // directory.
        progressTracker.report(ProgressReport.createIndeterminate(prepareMessage))
        destination.createDirectories()
        log("cp {} {}", source, destination)
        cpDirToDir(source, copyingMessage, destination, remapSpec)
    }
}

/**
 * Same file system uses Files.copy; across file systems the bytes are streamed so progress can be
 * reported, with copyingMessage formatted for a count of 1. Neither path asks for attributes to be
 * copied.
 */
private fun Path.possiblyTrackedCopyTo(
    dest: Path,
    progress: ProgressReport.Tracker,
    copyingMessage: String
) {
    if (fileSystem == dest.fileSystem) {
        Files.copy(this, dest, StandardCopyOption.REPLACE_EXISTING)
    } else {
        dest.outputStream(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE).buffered().use { os ->
            StreamsAndIterators.inputStreamWithProgress(this, progress, copyingMessage.format(1)).use { input ->
                input.fasterTransferTo(os)
            }
        }
    }
}

/**
 * Converts the relative path to the destination file system and hands the remap a '/'-separated
 * string, e.g. "sub\a.txt" on a destination whose separator is "\" becomes "sub/a.txt". Returns
 * null for an excluded path, otherwise the path resolved against destination.
 */
private fun applyRemap(relativeSource: Path, destination: Path, remapSpec: RemapSpec?): Path? {
    val relativeOnDestination = relativeSource.switchFileSystem(destination.fileSystem)
    return if (remapSpec != null) {
        val remapped = remapSpec.map(relativeOnDestination.toString().replace(destination.fileSystem.separator, "/"))
        if (remapped == null) null else destination.resolve(remapped.toString())
    } else {
        destination.resolve(relativeOnDestination)
    }
}

private fun Shell.cpDirToDir(
    source: Path,
    copyingMessage: String,
    destination: Path,
    remapSpec: RemapSpec?
) {
    // The walk is collected into a list so its size can go into the progress message.
    val files = walkImpl(source).toList()

    // Destination link path to link target, already converted to the destination file system;
    // filled by copyFile and consumed by createSymlinkFarm.
    val links = ConcurrentHashMap<Path, Path>()

    // Destination directory to its original mode, recorded before copyFile opens the directory up
    // to rwxr-xr-x.
    val dirPermissions = ConcurrentHashMap<Path, Set<PosixFilePermission>>()
    // Captured on the calling thread so that each worker logs under the caller's logging scope.
    val scope = Threading.getCurrentLoggingScopeName()

    if (sshSession != null) {
        // Over SSH the files are copied one after another.
        StreamsAndIterators.forEachWithProgress(files, progressTracker, copyingMessage.format(files.size)) { entry ->
            Threading.runWithLoggingScope(scope) {
                copyFile(source, destination, remapSpec, entry, links, dirPermissions)
            }
        }
        // Modes are restored only after all files are in, since a read-only directory would have
        // blocked writes into it; failures are swallowed.
        StreamsAndIterators.forEachWithProgress(dirPermissions.entries, progressTracker, "Copying directory permissions") { (p, mode) ->
            runCatching {
                p.setPosixMode(mode)
            }
        }
    } else {
        files.safeParallelForEachWithProgress(progressTracker, copyingMessage.format(files.size)) { entry ->
            Threading.runWithLoggingScope(scope) {
                copyFile(source, destination, remapSpec, entry, links, dirPermissions)
            }
        }
        // Same restore as in the SSH branch, but run in parallel.
        dirPermissions.entries.safeParallelForEachWithProgress(progressTracker, "Copying directory permissions") { (path, mode) ->
            runCatching {
                path.setPosixMode(mode)
            }
        }
    }

    // Links are made after all files exist, so createSymlinkFarm can see which targets exist.
    try {
        createSymlinkFarm(links)
    } catch (e: FileSystemException) {
        // Other file system errors are ignored.
        if (e.message == "A required privilege is not held by the client") {
            // Only a FileSystemException whose message exactly matches this text becomes a
            // UserError.
            throw UserError(
                """
                Could not create a symlink in $destination - check that:
                • The target filing system supports symlinks (watch out for cross VM mounts)
                • Windows developer mode is enabled, or you have the "Create Symbolic Links" user privilege.
                """.trimIndent(),
                e
            )
        }
    }
}

/**
 * Works in passes: a link is made once its target, resolved from the link's directory, exists, and
 * that target may be a link made in an earlier pass. For example, with a -> b and b -> file, b is
 * made first and a follows in the same pass or the next one. When a pass makes no progress, the
 * rest are created dangling.
 */
internal fun Shell.createSymlinkFarm(symlinks: Map<Path, Path>) {
    val remaining = HashMap(symlinks)

    while (remaining.isNotEmpty()) {
        val beforeCount = remaining.size

        // Iterating over a copy allows us to remove from remaining whilst the for loop is iterating.
        for ((link, target) in remaining.entries.toHashSet()) {
            link.parent.createDirectories()
            // For an absolute target, resolving it returns the target unchanged.
            val targetPath = link.parent / target
            if (!targetPath.notExists()) {
                logVerbose("ln -s {} {}", target, link)
                link.createSymbolicLink(target)
                remaining.remove(link)
            }
        }

        val afterCount = remaining.size
        // Any progress in this pass may have created targets, so another pass runs.
        if (beforeCount != afterCount) continue
        if (afterCount != 0) {
            Logger.debug {
                "Extracted an archive with dangling symlinks, this may be unsafe on Windows:" +
                        System.lineSeparator() +
                        remaining.entries.bulletedList { "${it.key} -> ${it.value}" }
            }
            // The targets of the remaining symlinks don't exist, so create them anyway.
            remaining.forEach { (link, target) ->
                link.createSymbolicLink(target)
            }
        }
        // Reached when every link is made or a pass stalled and the leftovers were forced.
        return
    }
}

/**
 * Called concurrently for each walked entry; it writes only to its own destination path and to the
 * two shared concurrent maps.
 */
private fun Shell.copyFile(
    source: Path,
    destination: Path,
    remapSpec: RemapSpec?,
    entry: Path,
    symlinks: ConcurrentHashMap<Path, Path>,
    dirPermissions: ConcurrentHashMap<Path, Set<PosixFilePermission>>
) {
    // Entries come from walking source, so the relative path stays under it.
    val relSrc = source.relativize(entry)
    val realDest = applyRemap(relSrc, destination, remapSpec) ?: run {
        logVerbose("cp: skipped due to remap exclusion: {}", relSrc)
        return
    }

    if (entry.isSymbolicLink()) {
        // Depending on the symlink following policy, either recreate the link at the destination
        // or copy what it points to.
        val (target, pointsOutside) = doesSymlinkPointOutsideRoot(entry, source)
        // FOLLOW_ARGUMENTS and NEVER_FOLLOW recreate every link inside the tree, ALWAYS_FOLLOW
        // copies what each link points to, and FOLLOW_EXTERNAL copies only links that point
        // outside the root.
        val recreateLink = when (symLinkFollowing) {
            Shell.SymlinkFollowing.FOLLOW_ARGUMENTS, Shell.SymlinkFollowing.NEVER_FOLLOW -> true
            Shell.SymlinkFollowing.ALWAYS_FOLLOW -> false
            Shell.SymlinkFollowing.FOLLOW_EXTERNAL -> !pointsOutside
        }

        if (recreateLink) {
            // Any existing file is removed now so the deferred link creation doesn't collide with
            // it.
            realDest.deleteIfExists()
            // The link target is converted to the destination's file system; links are created later.
            symlinks[realDest] = destination.fileSystem.getPath(entry.readSymbolicLink().toString())
        } else {
            logVerbose("Copying symlink target: {} -> {} -> {}", entry, target, realDest)
            // For a directory target only the directory itself is created here; its contents are
            // not copied by this call.
            if (target.isDirectory()) {
                realDest.createDirectories()
            } else {
                // The link's directory may not be made yet: directories are copied in parallel with their files.
                realDest.parent.createDirectories()
                Files.copy(target, realDest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
            }
        }
    } else if (entry.isDirectory()) {
        realDest.createDirectories()

        // Apply 0755 temporarily so files can be copied in; the original mode is restored afterwards.
        runCatching {
            // If reading the mode throws, nothing is recorded and the mode is left unchanged,
            // because both steps share one runCatching.
            dirPermissions[realDest] = entry.getPosixMode(false)
            realDest.setPosixMode(PosixFilePermissions.fromString("rwxr-xr-x"))
        }
    } else if (entry.isReadable()) {
        logVerbose("cp {} {}", entry, realDest)
        realDest.parent.createDirectories()
        // The mode is then set explicitly, since copied attributes may not carry POSIX permissions
        // across file systems; a failure there is ignored.
        entry.copyTo(realDest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES)
        runCatching {
            realDest.setPosixMode(entry.getPosixFilePermissions())
        }
    } else {
        // An entry that is not a link, not a directory and not readable aborts the copy.
        throw IOException("Could not read $entry during copy.")
    }
}
