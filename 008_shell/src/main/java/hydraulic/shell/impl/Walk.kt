package hydraulic.shell.impl

import dev.hydraulic.progress.api.ProgressReport
import hydraulic.shell.Shell
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.stream.Stream

/** Every path under [root], the root first; links are followed only under [Shell.SymlinkFollowing.ALWAYS_FOLLOW]. */
internal fun Shell.walkImpl(root: Path): Stream<Path> =
    if (symLinkFollowing == Shell.SymlinkFollowing.ALWAYS_FOLLOW) Files.walk(root, FileVisitOption.FOLLOW_LINKS) else Files.walk(root)

/** The size of a regular file, 0 for directories and links. */
internal val Path.sizeWithoutFollowingLinks: Long
    get() = Files.readAttributes(this, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS).let { if (it.isRegularFile) it.size() else 0 }

/** Reports [message] as indeterminate progress, then runs [block]. */
internal fun <T> Shell.withReport(message: String, block: () -> T): T {
    progressTracker.report(ProgressReport.createIndeterminate(message))
    return block()
}
