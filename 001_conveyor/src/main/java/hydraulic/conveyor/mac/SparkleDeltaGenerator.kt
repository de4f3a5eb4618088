/*
 * Builds a binary delta between two directory trees in Sparkle's delta format and writes it to a
 * file. createDelta hashes both trees with hashTree. That pass also records every directory,
 * symlink and regular file under its "/"-prefixed relative path. The two path maps are then
 * compared to build a list of path and Command pairs: deletions, whole extractions, permission
 * changes and, for changed files of at least 4096 bytes, bsdiff patches computed on
 * CompletableFutures into a temporary directory. The output is a short uncompressed header
 * followed by an XZ stream. That stream holds the version, both tree hashes, the NUL-terminated
 * path list, one command record per path, an end marker, and then each command's blob, in the same
 * order as the commands.
 */
package hydraulic.conveyor.mac

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.StreamsAndIterators

import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.kotlin.utils.fasterTransferTo
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.unreachable

import io.sigpipe.jbsdiff.Diff

import java.io.OutputStream
import java.lang.management.ManagementFactory
import java.nio.file.Files
import java.nio.file.LinkOption.NOFOLLOW_LINKS
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException

import kotlin.experimental.or
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.outputStream
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.relativeTo

import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream
import org.apache.commons.io.FileUtils
import org.apache.poi.util.LittleEndianOutputStream
import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.Logger

/**
 * Holds no state apart from the chosen compression, so one instance can produce several deltas;
 * each createDelta call uses its own shell, temporary directory and collections.
 */
class SparkleDeltaGenerator(private val compression: Compression = Compression.LZMA) {
    init {
        // check throws IllegalStateException for any value other than LZMA, before any output is
        // opened.
        check(compression == Compression.LZMA) { "Currently only Sparkle's default compression is supported." }
    }

    /**
     * Enum constants for compression format to use on deltas.
     *
     * Currently only Compression.LZMA should be used.
     */
    enum class Compression(val mode: Int, val level: Int) {
        /**
         * mode and level are written as the two header bytes that follow the magic; only LZMA's
         * pair can reach a file, because init rejects the rest.
         */
        None(0, 0),
        Bzip2(1, 9),
        LZMA(2, 6),
        LZFSE(3, 0),
        LZ4(4, 0),
        ZLIB(5, 4)
    }

    /**
     * The file is opened with the default options, so an existing file is truncated, and it is
     * closed only after the XZ stream inside has been finished. title is prefixed directly to each
     * progress message with no separator added, and progress may be null.
     */
    fun createDelta(src: Path, dest: Path, output: Path, progress: ProgressReport.Tracker? = null, title: String = "") {
        output.outputStream().buffered().use {
            createDeltaImpl(src, dest, it, progress, title)
        }
    }

    /**
     * Used only in trace logs; for example 448u becomes "700".
     */
    private fun octal(mode: UShort): String
        = mode.toString(8)

    /**
     * Builds the delta in one pass over both trees. The shell supplies a scratch directory for
     * bsdiff patch files, and those files must still be readable when the blob section at the end
     * is written, because BinaryDiff copies them only then.
     */
    private fun createDeltaImpl(src: Path, dest: Path, output: OutputStream, progress: ProgressReport.Tracker?, title: String) = Shell.at(Path.of(".")).use { sh ->
        val tmpDir = sh.mktmp()

        // Uncompressed header: the magic bytes, then the compression mode and level, each as a
        // single byte.
        LittleEndianOutputStream(output).use { deltaOut ->
            deltaOut.write(sparkleDeltaMagic)
            deltaOut.write(compression.mode)
            deltaOut.write(compression.level)

            // Everything from here on is XZ-compressed; this inner deltaOut shadows the outer one,
            // and closing it finishes the XZ stream before the outer writer closes.
            LittleEndianOutputStream(XZCompressorOutputStream(deltaOut)).use { deltaOut ->
                deltaOut.write(encodedVersion)

                // Sorted maps make iteration follow key order, which fixes the order in which
                // deletions, additions and changes are queued.
                val srcPaths = sortedMapOf<String, Path>()
                val srcHashes = mutableMapOf<String, ByteArray>()
                // The visitor receives each hashed entry's "/"-prefixed relative path, so the
                // source maps and the destination maps use the same keys and can be matched
                // directly.
                val srcTreeHash = hashTree(src, progress, title + "Computing hash of source tree") { relPath, path, hash ->
                    srcPaths[relPath] = path
                    srcHashes[relPath] = hash
                }

                val dstPaths = sortedMapOf<String, Path>()
                val dstHashes = mutableMapOf<String, ByteArray>()
                val dstTreeHash = hashTree(dest, progress, title + "Computing hash of destination tree") { relPath, path, hash ->
                    dstPaths[relPath] = path
                    dstHashes[relPath] = hash
                }

                // Each digest is the 20-byte SHA-1 from hashTree, written source first, then
                // destination.
                deltaOut.write(srcTreeHash)
                deltaOut.write(dstTreeHash)

                Logger.trace { "Source hash: ${srcTreeHash.toHexString()}" }
                Logger.trace { "Destination hash: ${dstTreeHash.toHexString()}" }

                // Its order decides the order of the key list, the command records and the blobs
                // alike.
                val updates = mutableListOf<Pair<String, Command>>()

                // Paths present only in the old tree become Delete commands and are queued before
                // anything else; e.g. source {/a, /b} and destination {/b} yields a single Delete
                // for /a.
                for (relPath in srcPaths.keys - dstPaths.keys) { // just a set difference
                    Logger.trace { "Deleting: $relPath" }
                    updates += relPath to Command.Delete
                }

                // Large changed regular files are diffed concurrently, and their results join
                // updates only after the loop, so they come after all other commands.
                val deltaThunks = mutableListOf<CompletableFuture<Pair<String, Command>>>()

                for ((relPath, path) in dstPaths) {
                    Logger.trace { "Processing: $relPath" }
                    val srcPath = srcPaths[relPath]
                    // A path new in the destination is shipped whole, whatever its type.
                    if (srcPath == null) {
                        Logger.trace { "Adding: $relPath" }
                        updates += relPath to Command.Extract(path)
                    } else if (Files.isDirectory(path, NOFOLLOW_LINKS)) {
                        if (!Files.isDirectory(srcPath, NOFOLLOW_LINKS)) {
                            // it wasn't a directory before, it is one now
                            Logger.trace { "Changing to directory: $relPath" }
                            updates += relPath to Command.Combined(Command.Delete, Command.Extract(path))
                        } else {
                            // Both sides are directories, so only their 9-bit permission sets are
                            // compared; the directory's contents are handled by their own entries.
                            val curPerms = permissionsAsBits(path)
                            val srcPerms = permissionsAsBits(srcPath)
                            if (curPerms != srcPerms) {
                                Logger.trace { "Changing directory permissions: $relPath (${octal(srcPerms)} -> ${octal(curPerms)})" }
                                updates += relPath to Command.ModifyPermissions(curPerms)
                            } else {
                                Logger.trace { "No changes in directory: $relPath" }
                            }
                        }
                    } else if (Files.isSymbolicLink(path)) {
                        if (!Files.isSymbolicLink(srcPath)) {
                            Logger.trace { "Changing to symlink: $relPath" }
                            updates += relPath to Command.Combined(Command.Delete, Command.Extract(path))
                            // When a directory turns into a symlink, Delete entries already queued
                            // for its former children are dropped, since removing the directory
                            // covers them. The trailing slash keeps a sibling such as "/ab" from
                            // matching "/a".
                            if (Files.isDirectory(srcPath, NOFOLLOW_LINKS))
                                updates.removeIf { it.first.startsWith("$relPath/") }
                        } else if (normalizeForHFSPlus(Files.readSymbolicLink(path)) != normalizeForHFSPlus(Files.readSymbolicLink(srcPath))) {
                            Logger.trace { "Updating symlink: $relPath (from: ${normalizeForHFSPlus(Files.readSymbolicLink(srcPath))} to ${normalizeForHFSPlus(Files.readSymbolicLink(path))})" }
                            updates += relPath to Command.Extract(path)
                        } else if (Shell.at(Path.of(".")).use { linkShell ->
                                linkShell
                                    .apply { setSymLinkFollowing(Shell.SymlinkFollowing.NEVER_FOLLOW) }
                                    .run {
                                        getPermissionsAsString(path) == "rwxr-xr-x" &&
                                                getPermissions(path) != getPermissions(srcPath)
                                    }
                            }
                        ) {
                            // The symlink's permissions differ from the old one, so they are reset to the default explicitly.
                            Logger.trace { "Fixing symlink permissions: $relPath" }
                            updates += relPath to Command.ModifyPermissions(DEFAULT_SYMLINK_PERMISSIONS)
                        } else {
                            Logger.trace { "No changes in symlink: $relPath" }
                        }
                    } else {
                        // hashTree records only directories, symlinks and regular files, so this
                        // check throws IllegalStateException if anything else gets here.
                        check(Files.isRegularFile(path, NOFOLLOW_LINKS))
                        if (!Files.isRegularFile(srcPath, NOFOLLOW_LINKS)) {
                            Logger.trace { "Changing to regular file: $relPath" }
                            updates += relPath to Command.Combined(Command.Delete, Command.Extract(path))
                            // As in the symlink case, Delete entries queued for the old
                            // directory's children are dropped.
                            if (Files.isDirectory(srcPath, NOFOLLOW_LINKS))
                                updates.removeIf { it.first.startsWith("$relPath/") }
                        } else if (
                            !(srcHashes[relPath] contentEquals dstHashes[relPath])
                            || !FileUtils.contentEquals(path.toFile(), srcPath.toFile())
                        ) {
                            // A change is detected if either the SHA-1 or the byte-by-byte
                            // comparison differs. Files under 1 shl 12 = 4096 bytes are extracted
                            // whole; e.g. a 4095-byte file becomes Extract, while a 4096-byte file
                            // becomes a BinaryDiff.
                            if (path.fileSize() < MIN_FILE_SIZE_FOR_CREATING_DELTA) {
                                Logger.trace { "Updating regular file: $relPath" }
                                updates += relPath to Command.Extract(path)
                            } else {
                                Logger.trace { "Diffing regular file: $relPath" }
                                // Runs on CompletableFuture's default async executor; any failure
                                // inside deltaCompress surfaces as a DeltaException.
                                deltaThunks += CompletableFuture.supplyAsync {
                                    val diffMessage = "Diffing ${path.fileName}"
                                    val diffStart = System.nanoTime()
                                    val diff: Command = try {
                                        Command.BinaryDiff(deltaCompress(srcPath, path, tmpDir))
                                    } finally {
                                        // Nanoseconds divided by 1_000_000 give milliseconds; the
                                        // finally block logs the time even when diffing throws.
                                        val took = (System.nanoTime() - diffStart) / 1_000_000
                                        Logger.debug { "$diffMessage [finished, took $took msec]" }
                                    }
                                    // The full mode is compared here. A change combines
                                    // ModifyPermissions (code 4) with BinaryDiff (code 8) under
                                    // code 12.
                                    val curPerms = unixMode(path)
                                    val srcPerms = unixMode(srcPath)
                                    if (curPerms != srcPerms) {
                                        Logger.trace { "Changing diff file permissions: $relPath (${octal(srcPerms)} -> ${octal(curPerms)})" }
                                        relPath to Command.Combined(Command.ModifyPermissions(curPerms), diff)
                                    } else {
                                        relPath to diff
                                    }
                                }
                            }
                        } else {
                            // Contents are equal, so the only possible command is a permission
                            // change; otherwise the file produces no command at all.
                            val curPerms = permissionsAsBits(path)
                            val srcPerms = permissionsAsBits(srcPath)
                            if (curPerms != srcPerms) {
                                Logger.trace { "Changing file permissions: $relPath (${octal(srcPerms)} -> ${octal(curPerms)})" }
                                updates += relPath to Command.ModifyPermissions(curPerms)
                            } else {
                                Logger.trace { "No changes in file: $relPath" }
                            }
                        }
                    }
                }

                // Waits on every diff future. get wraps failures in ExecutionException, which is
                // unwrapped so that a DeltaException reaches the handler below.
                try {
                    StreamsAndIterators.withProgressTrackedFutures(deltaThunks, progress, title + "Computing binary diffs").forEach {
                        updates += try {
                            it.get()
                        } catch (e: ExecutionException) {
                            throw e.cause!!
                        }
                    }
                } catch (e: DeltaException) {
                    // An out-of-memory failure inside bsdiff is reported with file sizes, machine
                    // memory and heap usage, then turned into a UserError; any other cause is
                    // rethrown as it is.
                    if (e.cause is OutOfMemoryError) {
                        val heap = ManagementFactory.getMemoryMXBean().heapMemoryUsage
                        val os = ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean
                        // Sizes are byte counts divided by 1024 twice, giving MB; the heap
                        // MemoryUsage is inserted through %s after trimIndent.
                        ConveyorApplication.app.submitAsTelemetry(
                            message = """
                                Out of memory whilst computing bsdiff between ${e.before} and ${e.after}
                                
                                Sizes:
                                - Before: ${Files.size(e.before) / 1024.0 / 1024.0} MB
                                - After: ${Files.size(e.after) / 1024.0 / 1024.0} MB
                                
                                Memory:
                                - Total: ${os.totalMemorySize / 1024.0 / 1024.0} MB
                                - Free: ${os.freeMemorySize / 1024.0 / 1024.0} MB
                                
                                Heap:
                                %s
                            """.trimIndent().format(heap),
                            tag = "Out of memory report for binary delta computation."
                        )

                        throw UserError("Out of memory when trying to compute a binary delta for ${e.after.fileName}. Try using a machine, VM or container with more system RAM.")
                    }

                    throw e.cause!!
                }

                // unzip keeps keys and commands index-aligned, which the logging loop relies on
                // through updateKeys[idx].
                val (updateKeys, updateValues) = updates.unzip()

                // Encode the list of updates
                val updateKeysBytes = updateKeys.fold(byteArrayOf()) { acc, key -> acc + key.toByteArray() + 0 }
                // Each key is its bytes plus a 0 terminator, preceded by the total length as a
                // little-endian long; e.g. keys "/a" and "/bc" give 7 bytes: "/a", 0, "/bc", 0.
                deltaOut.writeLong(updateKeysBytes.size.toLong())
                deltaOut.write(updateKeysBytes)

                val log = StringBuilder()
                log.appendLine("Writing delta update with ${updateValues.size} commands.")
                var sizeInBytes = 0L
                // One record per update, in key order; sizeInBytes is only a running total for the
                // log and is not written.
                for ((idx, cmd) in updateValues.withIndex()) {
                    cmd.writeCommand(deltaOut)
                    sizeInBytes += cmd.sizeInBytes
                    log.appendLine("- ${cmd::class.simpleName} for ${updateKeys[idx]}   ($sizeInBytes bytes so far)")
                    // Combined commands get extra log lines for their parts; the total is not
                    // increased again for them, because Combined.sizeInBytes already sums its
                    // parts.
                    if (cmd is Command.Combined) {
                        for (subcmd in cmd.commands) {
                            log.appendLine("- Combination command for ${updateKeys[idx]}   ($sizeInBytes bytes so far)")
                            log.appendLine("    - ${subcmd::class.simpleName}")
                        }
                    }
                }
                Logger.info { log.toString() }
                // Code 0 closes the command section. Blobs follow with no separators, and their
                // lengths are the ones already written in the command parameters.
                Command.EndMarker.writeCommand(deltaOut)

                // Append collected command input blobs (update files, diffs, etc.)
                for (v in updateValues) {
                    // Blobs go out in command order; Delete and ModifyPermissions contribute no
                    // bytes.
                    v.writeBlob(deltaOut)
                }
            }
        }
    }

    /**
     * Both versions are loaded completely into heap arrays before bsdiff runs, which is where an
     * OutOfMemoryError can arise; the patch goes to a new temp file in tmpDir.
     */
    private fun deltaCompress(before: Path, after: Path, tmpDir: Path): Path {
        try {
            val deltaFile = Files.createTempFile(tmpDir, "tmp", ".delta")
            val oldMessage = "Reading previous version of ${after.fileName}"
            val oldStart = System.nanoTime()
            val oldBinary = try {
                Files.readAllBytes(before)
            } finally {
                val took = (System.nanoTime() - oldStart) / 1_000_000
                Logger.trace { "$oldMessage [finished, took $took msec]" }
            }
            val newMessage = "Reading new version of ${after.fileName}"
            val newStart = System.nanoTime()
            val newBinary = try {
                Files.readAllBytes(after)
            } finally {
                val took = (System.nanoTime() - newStart) / 1_000_000
                Logger.trace { "$newMessage [finished, took $took msec]" }
            }
            deltaFile.outputStream().buffered().use {
                Diff.diff(oldBinary, newBinary, it)
            }
            return deltaFile
        } catch (t: Throwable) {
            // Every Throwable, including OutOfMemoryError, is wrapped with both paths so the
            // caller can report which pair failed.
            throw DeltaException(before, after, t)
        }
    }

    /**
     * Carries both paths for the out-of-memory report; the message names only the old file.
     */
    private class DeltaException(val before: Path, val after: Path, cause: Throwable) : Exception("Failed to generate delta for ${before.fileName}", cause)

    /**
     * Each command is written in two stages: writeCommand emits the code byte and fixed parameters
     * in the command section, and writeBlob emits bulk data later in the blob section. The codes
     * are distinct bits, so Combined can OR them.
     */
    sealed class Command(val code: Byte) {
        /**
         * Used only for logging; commands without a blob keep zero.
         */
        open val sizeInBytes = 0L

        fun writeCommand(stream: LittleEndianOutputStream) {
            stream.writeByte(code.toInt())
            writeParameters(stream)
        }

        protected open fun writeParameters(stream: LittleEndianOutputStream) {}

        open fun writeBlob(stream: LittleEndianOutputStream) {}

        /**
         * Ends the command list and has no parameters or blob.
         */
        object EndMarker : Command(0)
        object Delete : Command(1)
        class Extract(private val path: Path) : Command(2) {
            /**
             * The mode is captured once at construction, but size, parameters and blob are read
             * from disk later, so the path must still exist when the delta is written.
             */
            private val mode = unixMode(path)

            override val sizeInBytes: Long
                get() = when {
                    Files.isSymbolicLink(path) -> normalizeForHFSPlus(Files.readSymbolicLink(path)).toByteArray().size.toLong()
                    Files.isRegularFile(path, NOFOLLOW_LINKS) -> Files.size(path)
                    else -> 0L
                }

            /**
             * The mode is written as a short. A symlink then adds its normalised target length as
             * a short and a regular file adds its size as a long; a directory adds nothing.
             */
            override fun writeParameters(stream: LittleEndianOutputStream) {
                stream.writeShort(mode.toInt())
                if (Files.isSymbolicLink(path)) {
                    // Length of symlink target path
                    val data = normalizeForHFSPlus(Files.readSymbolicLink(path)).toByteArray()
                    stream.writeShort(data.size)
                } else if (Files.isRegularFile(path, NOFOLLOW_LINKS)) {
                    // file size
                    stream.writeLong(Files.size(path))
                }
            }

            /**
             * Must write exactly the length announced in writeParameters: the target bytes for a
             * symlink, or the whole file for a regular file.
             */
            override fun writeBlob(stream: LittleEndianOutputStream) {
                if (Files.isSymbolicLink(path)) {
                    // Path of symlink target
                    val data = normalizeForHFSPlus(Files.readSymbolicLink(path)).toByteArray()
                    stream.write(data)
                } else if (Files.isRegularFile(path, NOFOLLOW_LINKS)) {
                    Files.newInputStream(path).use { it.fasterTransferTo(stream) }
                }
            }
        }
        /**
         * The code ORs the parts; e.g. Delete(1) with Extract(2) gives 3. A single code byte is
         * followed by the parts' parameters back to back, and later by their blobs, in the given
         * order.
         */
        class Combined(vararg val commands: Command) : Command(commands.fold<Command, Byte>(0) { code, next -> code or next.code }) {
            override fun writeParameters(stream: LittleEndianOutputStream) {
                for (cmd in commands)
                    cmd.writeParameters(stream)
            }

            override fun writeBlob(stream: LittleEndianOutputStream) {
                for (cmd in commands)
                    cmd.writeBlob(stream)
            }

            override val sizeInBytes: Long
                get() = commands.sumOf { it.sizeInBytes }
        }
        /**
         * Carries a 16-bit mode. For diffed regular files it comes from unixMode and includes the
         * file-type bits; elsewhere it holds permission bits only.
         */
        class ModifyPermissions(private val permissions: UShort) : Command(4) {
            override fun writeParameters(stream: LittleEndianOutputStream) {
                stream.writeShort(permissions.toInt())
            }
        }

        class BinaryDiff(private val patch: Path) : Command(8) {
            /**
             * Read once when the command is created, after deltaCompress has finished writing the
             * patch.
             */
            override val sizeInBytes = Files.size(patch)

            override fun writeParameters(stream: LittleEndianOutputStream) {
                stream.writeLong(sizeInBytes)
            }

            override fun writeBlob(stream: LittleEndianOutputStream) {
                patch.inputStream().use { it.fasterTransferTo(stream) }
            }
        }
    }

    companion object {
        /**
         * Starts the uncompressed header.
         */
        private val sparkleDeltaMagic = "spk!".toByteArray()
        /**
         * The first bytes inside the compressed stream.
         */
        private val encodedVersion = byteArrayOf(3, 0, 1, 0)
        private const val sha1HashSize = 20
        private const val DEFAULT_SYMLINK_PERMISSIONS: UShort = 493u
        /**
         * 4096 bytes; changed files smaller than this are shipped whole.
         */
        private const val MIN_FILE_SIZE_FOR_CREATING_DELTA = 1 shl 12

        /**
         * createDeltaImpl uses this callback to collect paths and per-entry hashes without walking
         * the trees a second time.
         */
        @VisibleForTesting
        fun interface HashTreeVisitor {
            fun visit(relativePath: String, originalPath: Path, hash: ByteArray)
        }

        /**
         * Hashes a directory tree in Sparkle's special format, which is suitable for identifying whether two directory trees are the same for the purpose of creating fast delta updates.
         *
         * @param root The root directory to hash.
         * @return The SHA-1 digest of the tree.
         */
        @VisibleForTesting
        fun hashTree(root: Path, progress: ProgressReport.Tracker? = null, message: String? = null, visitor: HashTreeVisitor = HashTreeVisitor { _,_,_ -> }): ByteArray =
            DigestOutputStream(OutputStream.nullOutputStream(), MessageDigest.getInstance("SHA-1")).use { m ->
                LittleEndianOutputStream(m).use { eos ->
                Shell.at(root).use { sh ->
                    val paths = Files.walk(sh.dir()).sorted { a, b ->
                        // Instead of a/ < a.b/ < a/b, we now have a/ < a/b < a.b/
                        normalizeForHFSPlus(a).replace("/", "\u0000")
                            .compareTo(normalizeForHFSPlus(b).replace("/", "\u0000"))
                    }

                    // The root itself is skipped, and entries that are not directories, symlinks
                    // or regular files are left out of both the digest and the visitor. For each
                    // kept entry the digest receives its 20-byte hash, its "/"-prefixed relative
                    // path bytes, a type short and a permission short, in that order.
                    StreamsAndIterators.forEachWithProgress(paths, progress, message) { path ->
                        if (path == sh.dir())
                            return@forEachWithProgress
                        // The hash
                        val hash =
                            when {
                                // Both branches call hashFile, which picks the hashing method by
                                // type.
                                path.isDirectory(NOFOLLOW_LINKS) || path.isSymbolicLink() -> hashFile(path)
                                path.isRegularFile(NOFOLLOW_LINKS) -> hashFile(path)
                                // anything else is skipped
                                else -> return@forEachWithProgress
                            }
                        eos.write(hash)

                        // What it is
                        val rel = "/" + normalizeForHFSPlus(path.relativeTo(sh.dir()))
                        eos.write(rel.toByteArray())

                        // File type
                        eos.writeShort(fileType(path).toInt())

                        // Permissions
                        eos.writeShort(permissionsAsBits(path).toInt() and 0xffff)

                        // Called after the entry has gone into the digest, with the same rel
                        // string that createDeltaImpl uses as the map key.
                        visitor.visit(rel, path, hash)
                    }
                }
                }
                // The digest covers every entry in sorted order; closing the writers above does
                // not reset the MessageDigest, so it can still be read here.
                m.messageDigest.digest()
            }

        /** The classic 9-bit rwx permission mode of the path. */
        private fun permissionsAsBits(path: Path): UShort =
            Shell.at(Path.of(".")).use { sh ->
                when {
                    path.isSymbolicLink() -> DEFAULT_SYMLINK_PERMISSIONS // symlinks always get the default permissions
                    else -> {
                        // Each POSIX permission sets one bit from 8 down to 0; e.g. OWNER_READ,
                        // OWNER_WRITE and GROUP_READ give 256 + 128 + 32 = 416.
                        var mode: UShort = 0u
                        sh.getPermissions(path).forEach {
                            mode = mode or when (it) {
                                PosixFilePermission.OWNER_READ -> 1 shl 8
                                PosixFilePermission.OWNER_WRITE -> 1 shl 7
                                PosixFilePermission.OWNER_EXECUTE -> 1 shl 6
                                PosixFilePermission.GROUP_READ -> 1 shl 5
                                PosixFilePermission.GROUP_WRITE -> 1 shl 4
                                PosixFilePermission.GROUP_EXECUTE -> 1 shl 3
                                PosixFilePermission.OTHERS_READ -> 1 shl 2
                                PosixFilePermission.OTHERS_WRITE -> 1 shl 1
                                PosixFilePermission.OTHERS_EXECUTE -> 1 shl 0
                                else -> 0
                            }.toUShort()
                        }
                        mode
                    }
                }
            }

        /** Permission bits combined with the st_mode file type bits. */
        private fun unixMode(path: Path): UShort = permissionsAsBits(path) or when {
            // e.g. a directory whose owner has read, write and execute has permission bits 448,
            // and ORing in 1 shl 14 = 16384 gives 16832.
            path.isDirectory(NOFOLLOW_LINKS) -> 1 shl 14
            path.isSymbolicLink() -> (1 shl 15) or (1 shl 13)
            path.isRegularFile(NOFOLLOW_LINKS) -> 1 shl 15
            else -> unreachable()
        }.toUShort()

        /** File type code written into the tree hash. */
        private fun fileType(path: Path): Short = when {
            // These codes, not the unixMode bits, are what hashTree mixes into the tree digest.
            path.isDirectory(NOFOLLOW_LINKS) -> 1
            path.isSymbolicLink() -> 12
            path.isRegularFile(NOFOLLOW_LINKS) -> 8
            else -> unreachable()
        }

        private fun hashFile(path: Path): ByteArray =
            when {
                // Directories have no content to hash, so each one gets the same fixed 20-byte
                // value; what tells them apart in the tree digest is the path, type and permission
                // written after it.
                path.isDirectory(NOFOLLOW_LINKS) -> ByteArray(sha1HashSize) { (0xdd).toByte() }
                // A symlink is hashed by its normalised target text, not by what it points to.
                path.isSymbolicLink() -> digestToByteArray(normalizeForHFSPlus(path.readSymbolicLink()), "SHA-1")
                path.isRegularFile(NOFOLLOW_LINKS) -> digestToByteArray(path, "SHA-1")
                else -> unreachable()
            }
    }
}
