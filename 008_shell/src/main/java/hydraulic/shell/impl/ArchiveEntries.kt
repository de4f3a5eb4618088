package hydraulic.shell.impl

import com.sprylab.xar.XarEntry
import java.io.InputStream
import java.nio.file.Path
import java.util.Date
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry

/** An entry of a tar, zip or xar archive, as extraction needs it. */
abstract class ShellArchiveEntry {
    abstract val name: String
    abstract val isDirectory: Boolean
    abstract val lastModifiedDate: Date

    /** Why this entry can't be extracted (a device, a hard link…), or null. */
    open val unsupportedFeature: String? get() = null

    /** The Unix permission bits, or null when the archive has none. */
    protected open val unixMode: Int? get() = null

    /** Where this entry links to, on the file system of [root], or null when it is no symlink. */
    open fun symlinkTarget(root: Path): Path? = null

    /** Sets the entry's Unix permissions on [target] where both have them. */
    fun applyPermissions(target: Path) {
        val mode = unixMode?.takeIf { it != 0 } ?: return
        runCatching { target.setPosixMode(convertOctalPermissions(mode and 0x1FF)) }
    }

    companion object {
        fun fromEntry(entry: ArchiveEntry, input: ArchiveInputStream<*>): ShellArchiveEntry = when (entry) {
            is TarArchiveEntry -> ShellTarEntry(entry)
            is ZipArchiveEntry -> ShellZipEntry(entry, input)
            else -> ShellGenericEntry(entry)
        }
    }
}

internal open class ShellGenericEntry(private val entry: ArchiveEntry) : ShellArchiveEntry() {
    override val name: String get() = entry.name
    override val isDirectory: Boolean get() = entry.isDirectory
    override val lastModifiedDate: Date get() = entry.lastModifiedDate
}

internal class ShellTarEntry(private val entry: TarArchiveEntry) : ShellGenericEntry(entry) {
    override val unsupportedFeature: String?
        get() = when {
            entry.isLink -> "hard link to ${entry.linkName}"
            entry.isBlockDevice || entry.isCharacterDevice -> "device"
            entry.isFIFO -> "FIFO"
            else -> null
        }
    override val unixMode: Int get() = entry.mode

    override fun symlinkTarget(root: Path): Path? = if (entry.isSymbolicLink) root.fileSystem.getPath(entry.linkName) else null
}

/** A zip entry; a symlink's target is the entry's body, read from [input]. */
internal class ShellZipEntry(private val entry: ZipArchiveEntry, private val input: InputStream) : ShellGenericEntry(entry) {
    private val linkText by lazy { String(input.readAllBytes(), Charsets.UTF_8) }
    override val unixMode: Int get() = entry.unixMode

    override fun symlinkTarget(root: Path): Path? = if (entry.isUnixSymlink) root.fileSystem.getPath(linkText) else null
}

internal class ShellXarEntry(private val entry: XarEntry) : ShellArchiveEntry() {
    override val name: String get() = entry.name
    override val isDirectory: Boolean get() = entry.isDirectory
    override val lastModifiedDate: Date get() = entry.time ?: Date()
    override val unixMode: Int? get() = entry.mode?.toIntOrNull(8)
}

/** What extracting one archive gathers: symlinks to make at the end, and whether all entries share one root dir. */
class ArchiveExtractionState {
    val symlinks: MutableMap<Path, Path> = HashMap()
    var lastRoot: Path? = null
    var singleRoot: Boolean = true
    var numExclusions: Int = 0
}
