package hydraulic.conveyor.mac

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.extension
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

/**
 * A macOS bundle (an app, framework, plugin …) on disk, rooted at [root]. [scanResults] lists its own Mach-O files
 * and the bundles nested in it, whose files are theirs and not listed here.
 */
class MacBundle private constructor(val root: Path) {
    /** `Contents` for app-style bundles, the bundle folder itself for frameworks and flat bundles. */
    val contentRoot: Path = root.resolve("Contents").takeIf { it.isDirectory() } ?: root

    class ScanResults(val machOFiles: List<Path>, val nestedBundles: List<MacBundle>)

    /**
     * The bundle is walked once, on first use. Changes on disk after that aren't seen.
     */
    val scanResults: ScanResults by lazy {
        val machOFiles = ArrayList<Path>()
        val nested = ArrayList<MacBundle>()
        Files.walkFileTree(contentRoot, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                // contentRoot may be the bundle folder itself, which has a bundle extension.
                // Excluding it keeps the walk from skipping everything.
                if (dir != contentRoot && dir.extension in bundleExtensions) {
                    nested.add(MacBundle(dir))
                    // A nested bundle's files are its own, so its tree isn't walked here.
                    return FileVisitResult.SKIP_SUBTREE
                }
                return FileVisitResult.CONTINUE
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                // The walk doesn't follow links, so a symlink is never listed, even one pointing
                // at a Mach-O file.
                if (attrs.isRegularFile && isMachOFile(file)) machOFiles.add(file)
                return FileVisitResult.CONTINUE
            }
        })
        /**
         * Sorting makes the results independent of directory listing order.
         */
        ScanResults(machOFiles.sorted(), nested.sortedBy { it.root })
    }

    override fun toString() = "MacBundle($root)"

    companion object {
        private val bundleExtensions = setOf("app", "framework", "bundle", "appex", "xpc", "plugin", "kext")

        fun from(root: Path): MacBundle = MacBundle(root)

        /**
         * Whether [file] starts with a thin Mach-O magic (either byte order) or the universal one. Java class files
         * share the universal magic, so that one also needs a plausible slice count.
         */
        fun isMachOFile(file: Path): Boolean {
            if (!file.isRegularFile()) return false
            val head = try {
                file.inputStream().use { it.readNBytes(8) }
            } catch (e: IOException) {
                return false
            }
            // A file shorter than 8 bytes can't hold both a magic and a slice count.
            if (head.size < 8) return false
            // Both words are read big-endian. The byte-swapped magics below cover little-endian
            // files.
            val be = (0..3).fold(0L) { acc, i -> (acc shl 8) or (head[i].toLong() and 0xff) }
            val second = (4..7).fold(0L) { acc, i -> (acc shl 8) or (head[i].toLong() and 0xff) }
            return when (be) {
                0xfeedfaceL, 0xfeedfacfL, 0xcefaedfeL, 0xcffaedfeL -> true
                // In a class file the second word holds the version numbers, with major 45 or
                // more, so a count of 1 to 20 means a fat binary.
                0xcafebabeL -> second in 1..20
                else -> false
            }
        }
    }
}
