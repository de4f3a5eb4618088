package hydraulic.shell

import dev.hydraulic.progress.api.ProgressReport
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.truncate
import hydraulic.shell.impl.chmodImpl
import hydraulic.shell.impl.getPosixMode
import hydraulic.shell.impl.getPosixModeOrNull
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.DosFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.util.Random
import java.util.function.Consumer
import java.util.function.Function
import kotlin.io.use
import kotlin.text.Charsets
import kotlin.text.MatchResult
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.eclipse.collections.impl.set.mutable.primitive.LongHashSet

class Shell(
    dir: Path = Paths.get(""),
    private val printToStdOut: Boolean = true) : AutoCloseable, ProgressReport.Trackable {

    fun write(to: Path, text: String): Path {
        // If the text doesn't end in a newline, add one
        val written = write(path(to), (text + (if (!text.endsWith('\n')) "\n" else "")).toByteArray(Charsets.UTF_8))
        log("Written to $written\n" + text.truncate(fileSummaryLength, "… (truncated)"))
        return written
    }

    fun write(to: String, text: String) = write(path(to), text)

    fun write(to: Path, lines: Iterable<Any>) = write(path(to), lines.joinToLines())
    fun write(to: String, lines: Iterable<Any>) = write(path(to), lines.joinToLines())

    @Throws(IOException::class)
    fun write(to: String, data: ByteArray) = write(path(to), data)

    @Throws(IOException::class)
    fun write(to: Path, data: ByteArray): Path {
        val toParent = to.parent
        if (!Files.isDirectory(toParent)) {
            Files.createDirectories(toParent)
        }

        if (Files.exists(to) && !Files.isWritable(to)) {
            throw IOException("$to is not writable.")
        }

        // Read before the move, because the moved temp file carries fresh default permissions;
        // symlinks are followed unless following is set to NEVER_FOLLOW.
        val existingPermission =
                if (Files.exists(to))
                    getPosixModeOrNull(to, symLinkFollowing != SymlinkFollowing.NEVER_FOLLOW)
                else null

        // The temp file sits in the target's own directory so the move below stays on one file
        // system and replaces the target in a single step; readers see either the old or the new
        // content, never a partial file.
        val temp = to.parent / ".tmp-${Math.abs(Random().nextLong())}"
        try {
            FileChannel.open(temp, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use {
                it.write(ByteBuffer.wrap(data))
            }

            Files.move(temp, to, StandardCopyOption.REPLACE_EXISTING)

            if (existingPermission != null)
                // Restores the previous mode on the new file; an empty directory mode is passed
                // because the target is a file.
                chmod(to, existingPermission, emptySet())

            // Dot-files are hidden by convention on POSIX, so they also get the DOS hidden flag
            // where that attribute view exists.
            if (to.fileName.toString()[0] == '.') {
                Files.getFileAttributeView(to, DosFileAttributeView::class.java)?.setHidden(true)
            }
        }
        finally {
            // After a successful move the temp file is gone and this does nothing; it only cleans
            // up when writing or moving failed.
            Files.deleteIfExists(temp)
        }

        return to
    }

    fun edit(
            textFile: Path,
            charset: Charset = Charset.defaultCharset(),
            block: (StringBuilder) -> Unit) {

        // Larger files are rejected because the size is turned into an Int for the builder's
        // starting capacity.
        FileChannel.open(textFile, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE).use { channel ->
            if (channel.size() > 2L * 1024 * 1024 * 1024) {
                throw IOException("File too large to edit: $textFile")
            }

            // The exclusive lock is held across reading, the edit block and the rewrite, so the
            // whole edit is one locked step.
            channel.lock().use {
                val builder = StringBuilder(channel.size().toInt())

                // Read the file into the string builder in chunks of up to 1 MiB
                val buffer = ByteBuffer.allocate(1 * 1024 * 1024)

                var read = 0
                while (true) {
                    read = channel.read(buffer)
                    if (read == -1)
                        break
                    // position() is the number of bytes the last read filled in, so only those
                    // bytes are decoded.
                    builder.append(String(buffer.array(), 0, buffer.position(), charset))
                    buffer.clear()
                }

                block(builder)

                // Truncating also moves the position, left at the end by the reads, back to 0, so
                // the new content is written from the start.
                channel.truncate(0)
                val bytes = builder.toString().toByteArray(charset)
                channel.write(ByteBuffer.wrap(bytes))
            }
        }
    }

    fun edit(textFile: String, charset: String = "UTF-8", block: StringBuilder.() -> Unit) =
            edit(path(textFile), Charset.forName(charset), block)

    @JvmOverloads
    fun edit(textFile: String, charset: String = "UTF-8", block: Consumer<StringBuilder>): Unit =
            edit(path(textFile), Charset.forName(charset)) { block.accept(it) }

    fun sed(
            textFile: Path,
            regex: Regex,
            charset: Charset = Charsets.UTF_8,
            editBlock: MatchResult.() -> String) {

        edit(textFile, charset) {
            val matches = regex.findAll(it)
            // Matches are replaced from last to first, so a replacement of different length never
            // shifts the offsets of matches still to be replaced; replacing "a" at 0 with "xyz"
            // would move every later match by 2.
            for (match in matches.toList().reversed()) {
                // endInclusive + 1 turns the inclusive match range into the exclusive end
                // StringBuilder.replace expects.
                it.replace(match.range.start, match.range.endInclusive + 1, match.editBlock())
            }
        }
    }

    fun sed(
            textFile: String,
            regex: String,
            charset: String = "UTF-8",
            editBlock: MatchResult.() -> String): Unit =
            sed(path(textFile), Regex(regex, RegexOption.MULTILINE), Charset.forName(charset), editBlock)

    fun sed(
            textFile: Path,
            regex: String,
            charset: String = "UTF-8",
            editBlock: MatchResult.() -> String): Unit =
            sed(textFile, Regex(regex, RegexOption.MULTILINE), Charset.forName(charset), editBlock)

    enum class HardLinkDiskUsageMode {
        /** Disk usage included for all hardlinks. */
        INCLUDED,
        /** Ignore disk usage for hardlinks. */
        IGNORED,
        /** Count disk usage only once for multiple hardlinks.  */
        ONCE
    }

    @JvmOverloads
    fun du(
            path: Path = this.dir,
            predicate: Function<Path, Boolean>? = null,
            hardLinkMode: HardLinkDiskUsageMode = HardLinkDiskUsageMode.ONCE): Long {
        val file = path(path)
        // A single file returns its size directly, without the predicate or hard-link handling.
        if (Files.isRegularFile(file)) {
            return Files.size(file)
        }
        check(Files.isDirectory(file))
        log("du {}", file)

        // The walk includes the starting directory and every subdirectory, and their own sizes are
        // added too.
        return Files.walk(file).use { stream ->
            val inodesSeen = LongHashSet()
            var inodesSupported = true

            val getDuOfPath = { f: Path ->
                try {
                    // Apply the user predicate first, so files being filtered out are never accessed.
                    if (predicate != null && !predicate.apply(f)) {
                        0L
                    } else if (hardLinkMode == HardLinkDiskUsageMode.INCLUDED || !inodesSupported) {
                        Files.size(f)
                    } else if ((Files.getAttribute(f, "unix:nlink") as Int) <= 1) {
                        Files.size(f)
                    } else if (hardLinkMode == HardLinkDiskUsageMode.ONCE && inodesSeen.add(Files.getAttribute(f, "unix:ino") as Long)) {
                        Files.size(f)
                    } else {
                        0L
                    }
                } catch (e: UnsupportedOperationException) {
                    // Without unix attributes, hard links can't be detected, so every file is counted.
                    inodesSupported = false
                    try {
                        Files.size(f)
                    } catch (e: IOException) {
                        0L
                    }
                } catch (e: IOException) {
                    // Files that can't be read, such as ones removed during the walk, add 0.
                    0L
                }
            }

            stream.mapToLong(getDuOfPath).sum()
        }
    }

    @JvmOverloads
    fun du(
            path: String,
            predicate: Function<Path, Boolean>? = null,
            hardLinkMode: HardLinkDiskUsageMode = HardLinkDiskUsageMode.ONCE): Long =
            du(path(path), predicate, hardLinkMode)

    @JvmOverloads
    fun chmod(
            path: Path,
            fileMode: String,
            dirMode: String = "",
            recursive: Boolean = true): Unit = chmodImpl(path, fileMode, dirMode, recursive)

    @JvmOverloads
    fun chmod(
            path: String,
            fileMode: String,
            dirMode: String = "",
            recursive: Boolean = true): Unit = chmodImpl(path(path), fileMode, dirMode, recursive)

    @JvmOverloads
    fun chmod(
            path: String,
            fileMode: Set<out PosixFilePermission>,
            dirMode: Set<out PosixFilePermission>,
            recursive: Boolean = true): Unit =
            chmodImpl(path(path), PosixFilePermissions.toString(fileMode), PosixFilePermissions.toString(dirMode), recursive)

    @JvmOverloads
    fun chmod(
            path: Path,
            fileMode: Set<out PosixFilePermission>,
            dirMode: Set<out PosixFilePermission>,
            recursive: Boolean = true): Unit =
            chmodImpl(path, PosixFilePermissions.toString(fileMode), PosixFilePermissions.toString(dirMode), recursive)

    val Path.permissions: Set<PosixFilePermission> get() = permissions(this)
    val Path.permissionsAsString: String get() = permissionsAsString(this)

    fun permissions(path: Path): Set<PosixFilePermission> = getPosixMode(path, symLinkFollowing != SymlinkFollowing.NEVER_FOLLOW)
    fun permissionsAsString(path: Path): String = PosixFilePermissions.toString(permissions(path))
    fun permissions(path: String): Set<PosixFilePermission> = permissions(path(path))
    fun permissionsAsString(path: String): String = permissionsAsString(path(path))

    var dir: Path = dir
        set(new) {
            val path = path(new)
            require(Files.isDirectory(path)) { "Path not a directory: $new" }
            // The old directory is named only while it still exists.
            if (Files.isDirectory(dir)) {
                log("Changing cwd to {} (from {})", path, dir)
            } else {
                log("Changing cwd to {}", path)
            }

            field = path
        }

    enum class SymlinkFollowing {
        /** Never follow symlinks.  */
        NEVER_FOLLOW,
        /** Only follow symlinks in arguments of functions. */
        FOLLOW_ARGUMENTS,
        /**
         * Classic shell behaviour: Resolve symlinks for arguments and while
         * walking directory trees.
         */
        FOLLOW_EXTERNAL,
        /** Always follow symlinks. */
        ALWAYS_FOLLOW,
    }

    private var symLinkFollowing = SymlinkFollowing.FOLLOW_EXTERNAL
}
