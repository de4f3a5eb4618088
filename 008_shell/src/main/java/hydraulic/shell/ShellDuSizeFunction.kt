package hydraulic.shell

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlin.jvm.internal.Ref
import org.eclipse.collections.impl.set.mutable.primitive.LongHashSet
import org.tinylog.kotlin.Logger

/**
 * Lambda function to compute the size of files for [du].
 */
internal class ShellDuSizeFunction(private val hardLinkMode: Shell.HardLinkDiskUsageMode,
                                   private val nlinkSupported: Ref.BooleanRef,
                                   private val seenInodes: LongHashSet,
                                   private val predicate: java.util.function.Function<Path, Boolean>?) : (Path) -> Long {
    /**
     * Non-regular files, symlinks, skipped hard links and files the predicate rejects all add 0
     * bytes.
     */
    override fun invoke(file: Path): Long = when {
        // must be a file and cannot be a symlink
        !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) -> 0

        // skip hard links according to the mode, as long as the nlink attribute is available
        hardLinkMode != Shell.HardLinkDiskUsageMode.INCLUDED && nlinkSupported.element && run {
            // check the hard link count, treating the file as a single link if the attribute is unsupported
            val nLinks = try {
                Files.getAttribute(file, "unix:nlink") as Int
            } catch (e: Exception) {
                // The shared flag is cleared so later files skip the lookup, and this file is
                // counted as a single link.
                nlinkSupported.element = false
                1
            }
            nLinks > 1 && when (hardLinkMode) {
                // Always skip if in ignored mode
                Shell.HardLinkDiskUsageMode.IGNORED -> true

                // Skip if repeated inode
                Shell.HardLinkDiskUsageMode.ONCE -> {
                    val inode = Files.getAttribute(file, "unix:ino") as Long
                    // add() returns false for an inode already seen, so only the first link of an
                    // inode is counted.
                    val seenInode = !seenInodes.add(inode)
                    Logger.trace("File $file inode=$inode nLinks=$nLinks seen=$seenInode")
                    seenInode
                }

                // Unreachable, because the outer condition already excludes INCLUDED.
                Shell.HardLinkDiskUsageMode.INCLUDED -> error("Check failed.")
            }
        } -> 0

        // if we have a predicate and it returns false, then do not count this file in the disk usage
        predicate?.apply(file) == false -> 0

        // get the actual size of the file
        else -> Files.size(file)
    }
}
