package hydraulic.shell.impl

import java.nio.file.FileSystem
import java.nio.file.Path
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.readSymbolicLink

/** Returns a copy of this path with [targetFS] as the file system. The separators must be compatible. */
@Suppress("UNUSED")
internal fun Path.switchFileSystem(targetFS: FileSystem): Path {
    // Rebuild the path one component at a time on the target file system.
    var result = targetFS.getPath(if (isAbsolute) targetFS.separator else "")
    // Blank components are skipped so that no empty names are resolved on the target file system.
    for (part in this) {
        if (part.toString().isNotBlank()) {
            result = result.resolve(part.fileName.toString())
        }
    }
    return result
}

/** Compute the actual target of the symlink. Check if it points outside the [root]. */
internal fun doesSymlinkPointOutsideRoot(entry: Path, root: Path): Pair<Path, Boolean> {
    // Walk the symlink chain.
    var currentPath: Path = entry
    // Each link is followed once, so links that point at each other in a cycle stop the walk where it repeats.
    val seen = HashSet<Path>()
    while (currentPath.isSymbolicLink() && seen.add(currentPath)) {
        val parent = currentPath.parent
        val target = currentPath.readSymbolicLink()
        // A relative link target is resolved against the link's own directory, not the working
        // directory.
        currentPath = parent.resolve(target)

        currentPath = currentPath.normalize()
        // TODO Do we shortcut and say that we're pointing outside the root?
    }
    // A target that can't be made relative to the root, or starts with "..", is outside it.
    val relative = try { root.normalize().relativize(currentPath) } catch (e: IllegalArgumentException) { null }
    return currentPath to ((relative?.first()?.toString() ?: "..") == "..")
}
