/*
 * Creates and unpacks archives for Shell. archiveImpl picks zip or tar from the destination's
 * name, while extractImpl sniffs the file's leading bytes to choose the zip, xar or tarball
 * reader. Each reader walks its entries with progress reporting and hands them, wrapped as
 * ShellArchiveEntry, to extractAnArchiveEntry. That function checks the path, applies an optional
 * remap spec, writes directories and files, and collects symlinks in a per-extraction
 * ArchiveExtractionState. finishArchiveExtraction then creates those symlinks in one batch and may
 * lift a single top-level directory into the destination, while tarImpl builds tarballs in a
 * temporary sibling file.
 */
package hydraulic.shell.impl

import com.sprylab.xar.FileXarSource
import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.StreamsAndIterators
import hydraulic.kotlin.utils.fasterTransferTo
import hydraulic.kotlin.utils.verifyIsExistingFile
import hydraulic.shell.RemapSpec
import hydraulic.shell.Shell
import hydraulic.utils.concurrency.safeParallel
import hydraulic.utils.error.UserError
import java.io.IOException
import java.io.InputStream
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.FileTime
import java.util.Collections
import java.util.Date
import java.util.Random
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.extension
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.moveTo
import kotlin.io.path.name
import kotlin.io.path.notExists
import kotlin.io.path.outputStream
import kotlin.io.path.readSymbolicLink
import kotlin.math.abs
import org.apache.commons.compress.archivers.ArchiveEntry
import org.apache.commons.compress.archivers.ArchiveException
import org.apache.commons.compress.archivers.ArchiveInputStream
import org.apache.commons.compress.archivers.ArchiveStreamFactory
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.apache.commons.compress.archivers.zip.ZipFile
import org.apache.commons.compress.compressors.CompressorException
import org.apache.commons.compress.compressors.CompressorStreamFactory
import org.tinylog.Supplier
import org.tinylog.kotlin.Logger

/**
 * Matched against the lowercased extension only, so "lib.JAR" is treated as a zip.
 */
val zipExtensions = setOf("zip", "jar")

/**
 * A lowercased extension of zip or jar wins first; otherwise a name ending in ".tar" or containing
 * ".tar." goes to tar, so "app.tar.gz" becomes a tarball while "app.gz" is rejected.
 */
fun Shell.archiveImpl(source: Path, destinationFile: Path) {
    val extension = destinationFile.extension.lowercase()
    val fileName = destinationFile.name.lowercase()
    when {
        extension in zipExtensions -> zip(source, destinationFile)
        fileName.endsWith(".tar") || fileName.contains(".tar.") -> tar(source, destinationFile)
        else -> throw UnsupportedOperationException(
            "Could not determine archive formats from the extension of ${destinationFile.name}. " +
                    "Supported archive formats are zips and tarballs (gz, bz2, Z, xz)."
        )
    }
}

/**
 * Reads at most four bytes and compares them with a fixed signature; a file shorter than four
 * bytes returns fewer bytes and so is not a zip.
 */
private fun Path.isZip(): Boolean {
    inputStream().buffered().use { stream ->
        val bytes = stream.readNBytes(4)
        return bytes.contentEquals(byteArrayOf(0x50, 0x4B, 0x03, 0x04))
    }
}

private fun Path.isXar(): Boolean {
    inputStream().use { stream ->
        val bytes = stream.readNBytes(4)
        return bytes.contentEquals(byteArrayOf(0x78, 0x61, 0x72, 0x21))
    }
}

/**
 * The destination is chosen by name but the reader by content. For example, "lib.jar" with no
 * destinationDirectory is unpacked as a zip straight into dir(), because only a name ending in
 * lowercase ".zip" gets its own folder.
 */
fun Shell.extractImpl(file: Path, destinationDirectory: Path?, options: Shell.ExtractOptions) {
    file.verifyIsExistingFile()

    // Expand the name of the resulting directory. If an output name was given, use it. Otherwise expand the name
    // of the ZIP, chopping off the file extension, and if that can't be done (e.g. it's a tar.gz), just default
    // to using the current directory.
    val name = file.name
    val dest = when {
        destinationDirectory != null -> (dir() / destinationDirectory).normalize()
        name.endsWith(".zip") -> path(name.substringBeforeLast("."))
        else -> dir()
    }

    mkdir(dest)
    log("unzip {} {}", file, dest)

    when {
        file.isZip() -> extractZipFile(file, dest, name, options)
        file.isXar() -> extractXarFile(file, dest, name, options)
        else -> extractTarball(file, dest, name, options)
    }
}

/**
 * Directory entries are skipped. Each file's parents are created in extractAnArchiveEntry, so an
 * empty directory in a xar archive is not recreated.
 */
private fun Shell.extractXarFile(file: Path, dest: Path, name: String, options: Shell.ExtractOptions?) {
    val state = ArchiveExtractionState()

    val entries = FileXarSource(file.toFile()).entries
    StreamsAndIterators.forEachWithProgress(entries, progressTracker, extractionMessageFor(file)) { entry ->
        if (!entry.isDirectory) {
            // The stream is opened and closed around each entry, and the supplier just returns it,
            // so its bytes are read only when the entry is a regular file.
            entry.inputStream.use { stream ->
                val archiveEntry = ShellXarEntry(entry)
                extractAnArchiveEntry(archiveEntry, name, state, dest, options?.remapSpec) {
                    stream
                }
            }
        }
    }

    finishArchiveExtraction(state, options, dest)
}

private fun Shell.extractZipFile(file: Path, dest: Path, name: String, options: Shell.ExtractOptions?) {
    val state = ArchiveExtractionState()

    // Entries are copied into a list first so forEachWithProgress can count them; each entry's
    // stream is closed after its extraction.
    ZipFile(FileChannel.open(file, StandardOpenOption.READ)).use { stream ->
        StreamsAndIterators.forEachWithProgress(Collections.list(stream.entries), progressTracker, extractionMessageFor(file)) { entry ->
            stream.getInputStream(entry).use { fileStream ->
                val archiveEntry = ShellZipEntry(entry, fileStream)
                extractAnArchiveEntry(archiveEntry, name, state, dest, options?.remapSpec) {
                    fileStream
                }
            }
        }
    }

    finishArchiveExtraction(state, options, dest)
}

private fun Shell.extractTarball(file: Path, dest: Path, name: String, options: Shell.ExtractOptions?) {
    val state = ArchiveExtractionState()

    // Progress follows bytes read from the file itself, before any decompression, through a 2 MiB
    // buffer.
    StreamsAndIterators.inputStreamWithProgress(file, progressTracker, extractionMessageFor(file)).buffered(1024 * 1024 * 2).use {
        // Compressor detection peeks at the buffered stream's leading bytes, and the buffer's
        // mark/reset support lets the uncompressed fallback reread the same stream from its start.
        val input = try {
            // Try to unpack using a compressor.
            extractTarballOpenArchive(
                file,
                dest,
                name,
                CompressorStreamFactory().createCompressorInputStream(it)
            )
        } catch (e: CompressorException) {
            // Treat as uncompressed.
            extractTarballOpenArchive(file, dest, name, it)
        }

        val remapSpec = options?.remapSpec
        // Declared outside the loop so the wrapped error can name the entry that was being read
        // when the failure happened.
        var entry: ArchiveEntry? = null

        try {
            while (true) {
                entry = input.nextEntry ?: break
                if (!input.canReadEntryData(entry)) throw UserError("Unable to read ${entry.name} from $name," +
                        " check for corrupted archive or exotic features.")
                val archiveEntry = ShellArchiveEntry.fromEntry(entry, input)
                // The supplier returns the archive stream itself, which yields only the current
                // entry's bytes, so it is not closed per entry.
                extractAnArchiveEntry(archiveEntry, name, state, dest, remapSpec) { input }
            }
        } catch (e: Exception) {
            // Every failure is rewrapped as IOException, including the UserError above and
            // InterruptedException from extractAnArchiveEntry. If the first nextEntry call fails,
            // entry is still null and the fallback text is used.
            throw IOException("Extraction failed whilst reading ${entry?.name ?: "first entry [unknown name]"}", e)
        }
    }

    finishArchiveExtraction(state, options, dest)
}

private fun Shell.finishArchiveExtraction(state: ArchiveExtractionState, options: Shell.ExtractOptions?, dest: Path) {
    // Rather than scanning the created symlinks over and over, instead here we can index them all at once and resolve
    // things more efficiently.
    createSymlinkFarm(state.symlinks)

    // If every entry sat under one root directory, move that directory's contents up into the destination.
    if (state.singleRoot && options?.skipSingleRoot == true) {
        // A random suffix keeps the temporary name from matching an extracted entry; abs keeps the
        // minus sign out of the name.
        val movedRoot = dest / "tmp-${abs(Random().nextLong())}"
        // lastRoot is the first path segment recorded during extraction, e.g. "app-1.0" for
        // entries under "app-1.0/bin".
        val path = dest / state.lastRoot!!

        // If the directory looks like it's the top level of a bundle, then don't collapse it.
        if (path.fileName.toString() == "Contents") {
            val home = path / "Home"
            if (home.isDirectory()) {
                log("Not renaming single root because it looks like the root of a macOS bundle.")
                return
            }
        }

        if (!path.notExists()) {
            if (path.isDirectory()) {
                // The root is renamed first so a child sharing the root's name, such as "app/app",
                // does not clash when the contents are moved up into dest.
                path.moveTo(movedRoot)
                mv(movedRoot, dest)
            }
        } else {
            log(
                "No files were left in the single root directory, probably an empty archive or remap rules are the " +
                        "cause (there were ${state.numExclusions} remap exclusions)"
            )
        }
    }
}

/**
 * Handles one entry: checks its name, updates single-root tracking, applies remapSpec, then
 * creates a directory, records a symlink or streams file bytes into place. Files get the entry's
 * modification time, and every non-symlink gets permissions applied. archiveStream is called only
 * for regular files, so callers can pass a stream that must not be read otherwise.
 */
private fun Shell.extractAnArchiveEntry(
    entry: ShellArchiveEntry,
    name: String,
    state: ArchiveExtractionState,
    dest: Path,
    remapSpec: RemapSpec?,
    archiveStream: () -> InputStream
) {
    // Checking and clearing the interrupt flag per entry lets a cancelled extraction stop between
    // entries.
    if (Thread.interrupted()) throw InterruptedException()

    val entryName = try {
        // A leading "./" is stripped first, so "./bin/run" is accepted as "bin/run".
        val entryName = Paths.get(entry.name.removePrefix("./"))
        if (entryName.isAbsolute)
            throw Exception("Absolute path but archives should only contain relative paths: $entryName")
        // Only a leading ".." segment is caught here. A deeper one, as in "a/../../x", changes
        // under normalization to "../x" and is rejected by the next check.
        if (entryName.startsWith(".."))
            throw Exception("Path leads out of the destination: $entryName")
        val normalizedEntryName = entryName.normalize().toString()
        // Names that normalize to nothing, such as ".", pass through so the blank check below can
        // skip them, while "a/." normalizes to "a" and is rejected.
        if (
            normalizedEntryName != entryName.toString() &&
            normalizedEntryName.isNotBlank()
        ) {
            throw Exception("Path changed during normalization, possible attack? $entryName became $normalizedEntryName")
        }
        entryName
    } catch (e: Exception) {
        throw UserError("Entry in $name has a bad file name: ${entry.name}, check for wrong operating system?", e)
    }

    // Skips the archive's own root entry, e.g. "." or "./", so it neither counts as a root nor
    // touches dest.
    if (entryName.normalize().toString().isBlank()) {
        return
    }

    // Try to find out whether the archive was created from a single directory tree by capturing the first
    // segment of each path encountered.
    if (state.lastRoot == null) {
        // Only the first segment is kept, moved to dest's file system so it can be resolved
        // against dest; later comparisons use strings because the two Paths may come from
        // different file systems.
        state.lastRoot = entryName.first().switchFileSystem(dest.fileSystem)
    } else if (state.singleRoot && state.lastRoot.toString() != entryName.first().toString()) {
        // We found a case where some files were installed to different directories, so the archive is
        // definitely not of a single directory tree.
        state.singleRoot = false
    }

    // If a remap spec was given, check we can apply to it otherwise skip this entry.
    val target = if (remapSpec != null) {
        // Joined with "/" so the remap spec always sees the same separator, e.g. "app/lib/a.jar"
        // even where the platform uses backslashes. Root tracking above used the unmapped name, so
        // excluded entries still count toward it.
        val joinedEntryName = entryName.joinToString("/")
        val mappedEntryName = remapSpec.map(joinedEntryName)
        if (mappedEntryName == null) {
            logVerbose("unzip: skipping due to remap spec exclusion: {}", entryName)
            state.numExclusions++
            return
        } else {
            logVerbose("Remapped $joinedEntryName to $mappedEntryName")
            dest / mappedEntryName
        }
    } else {
        dest / entryName
    }

    // Checked after remapping, so excluded entries are counted as exclusions rather than warned
    // about.
    entry.unsupportedFeature?.let {
        Logger.warn { "Skipping archive entry as this type of file is not yet supported: $entryName: $it" }
        return
    }

    // Check if the target is a symlink. If so, we will record all symlinks for batch processing later.
    val symlinkTarget = entry.symlinkTarget(dir().root)

    when {
        entry.isDirectory -> target.createDirectories()
        else -> {
            // Parents are created for every file and symlink, so archives without explicit
            // directory entries still extract.
            target.parent.createDirectories()
            if (symlinkTarget != null) {
                state.symlinks[target] = symlinkTarget
            } else {
                val msg = extractionMessageFor(target)
                val start = System.nanoTime()
                try {
                    // CREATE with TRUNCATE_EXISTING overwrites a file already present, so when an
                    // archive holds duplicate entries the last one wins.
                    target.outputStream(
                        StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE
                    ).buffered().use { stream -> archiveStream().fasterTransferTo(stream) }
                } finally {
                    // Elapsed time is logged at trace level even when the copy throws.
                    val ms = (System.nanoTime() - start) / 1_000_000
                    if (ms >= 0) {
                        org.tinylog.Logger.trace(Supplier { "$msg [finished, took $ms msec]" })
                    }
                }
                // Set after the output stream is closed, since writing afterwards would move the
                // timestamp again.
                val time = FileTime.fromMillis(entry.lastModifiedDate.time)
                Files.setLastModifiedTime(target, time)
            }
        }
    }

    // If a symlink, we'll handle the permissions in a batch at the end of unarchiving.
    if (symlinkTarget == null) {
        entry.applyPermissions(target)
    }
}

private fun extractionMessageFor(file: Path) = "Extracting ${file.name}"

/**
 * The temporary file ".tmp-<name>" sits beside destination and keeps its suffix, so the codec is
 * chosen from it. The file is moved over destination only after tar.finish; on any exception it is
 * deleted and the exception rethrown, so no partial archive sits under the destination name.
 */
fun Shell.tarImpl(destination: Path, source: Path, options: Shell.TarOptions): Path {
    val tmpFile = destination.parent / ".tmp-${destination.fileName}"
    val tmpFileStr = tmpFile.fileName.toString()

    try {
        // Resolved before the temporary file is opened, so an unknown extension throws before
        // anything is written.
        val codec = getTarCodecFromExtension(tmpFileStr, tmpFile)

        tmpFile.outputStream().buffered().let { outputStream ->
            val compressorOutputStream = if (codec != null) {
                CompressorStreamFactory().createCompressorOutputStream(
                    codec,
                    outputStream
                )
            } else null
            // Closing the tar stream also closes the compressor and file streams beneath it, which
            // is why only the tar stream is managed by use.
            TarArchiveOutputStream(compressorOutputStream ?: outputStream).use { tar ->
                tar.setAddPaxHeadersForNonAsciiNames(true)
                // POSIX big numbers, GNU long names and PAX headers for non-ASCII names let
                // entries exceed the classic tar limits on name length and numeric fields.
                tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX)
                tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU)

                // Tell the user we are alive whilst the files are enumerated.
                val report = ProgressReport.create(
                    "Creating ${destination.fileName}",
                    1,
                    0,
                    ProgressReport.Units.BYTES
                )
                progressTracker.report(report)

                // Every path and its size are gathered before writing starts, so the total byte
                // count is known before any progress beyond the first report.
                walkImpl(source).use {
                    it.safeParallel()
                        .map { path -> path to path.sizeWithoutFollowingLinks }
                        .toList()
                }.apply {
                    var expectedTotal = sumOf { it.second }
                    if (expectedTotal == 0L)
                        expectedTotal = 1      // Never report an expected total of zero.
                    val totalReport = report.withExpectedTotal(expectedTotal)
                    progressTracker.report(totalReport)

                    var loggedReport = totalReport

                    forEach { (file, size) ->
                        val prefix = options.rootDirectory?.run { plus("/") } ?: ""
                        val entryPath = prefix + source.relativize(file)
                        if (entryPath.isBlank()) return@forEach
                        val isDirectory = file.isDirectory()
                        val isLink = file.isSymbolicLink()
                        val entry =
                            if (isLink) TarArchiveEntry(entryPath, TarConstants.LF_SYMLINK).apply {
                                // The link target is stored with forward slashes and a leading
                                // lowercase "c:" removed, so "c:\lib\a" becomes "/lib/a".
                                linkName = file.readSymbolicLink().toString().replace('\\', '/').removePrefix("c:")
                            }
                            else TarArchiveEntry(file, entryPath)
                        // A fixed options.mtime gives every entry the same timestamp; otherwise
                        // the link's own time is read, not its target's.
                        val mtime = options.mtime ?: file.getLastModifiedTime(LinkOption.NOFOLLOW_LINKS).toInstant()
                        entry.modTime = Date.from(mtime)
                        options.userID?.let { entry.setUserId(it) }
                        options.groupID?.let { entry.setGroupId(it) }
                        options.userName?.let { entry.userName = it }
                        options.groupName?.let { entry.groupName = it }
                        // The Unix file type bits: 0x4000 directory, 0xA000 symlink, 0x8000 regular file.
                        entry.mode = file.getPosixMode(followSymlinks = false).getMode() or
                            if (isDirectory) 0x4000 else if (isLink) 0xA000 else 0x8000
                        tar.putArchiveEntry(entry)
                        if (!isDirectory && !isLink) {
                            // Each file's progress starts from the bytes already counted, and the
                            // running report then grows by the size measured during the walk, not
                            // by bytes actually copied.
                            StreamsAndIterators.withProgress(file.inputStream(), progressTracker, loggedReport).use { stream ->
                                stream.fasterTransferTo(tar)
                            }
                            loggedReport = loggedReport.withIncremented(size)
                        }
                        tar.closeArchiveEntry()
                    }
                }
                // Writes the tar trailer before use closes the streams.
                tar.finish()
            }
        }
        // REPLACE_EXISTING lets the move overwrite an older archive already at destination.
        return tmpFile.moveTo(destination, StandardCopyOption.REPLACE_EXISTING)
    } catch (e: Exception) {
        tmpFile.deleteIfExists()
        throw e
    }
}

/**
 * Suffixes match case-sensitively on the temporary name, so ".tmp-app.tar.xz" selects XZ, while
 * "app.tgz" or "app.tar.GZ" is rejected. tmpFile is used only in the error message.
 */
private fun getTarCodecFromExtension(
    tmpFileStr: String,
    tmpFile: Path
): String? {
    return when {
        tmpFileStr.endsWith(".tar") -> null
        tmpFileStr.endsWith(".tar.gz") -> CompressorStreamFactory.GZIP
        tmpFileStr.endsWith(".tar.bz2") -> CompressorStreamFactory.BZIP2
        tmpFileStr.endsWith(".tar.Z") -> CompressorStreamFactory.Z
        tmpFileStr.endsWith(".tar.xz") -> CompressorStreamFactory.XZ
        tmpFileStr.endsWith(".tar.zstd") -> CompressorStreamFactory.ZSTANDARD
        else -> throw UnsupportedOperationException("Unknown tarball archive extension: $tmpFile")
    }
}

private fun Shell.extractTarballOpenArchive(
    file: Path,
    dest: Path,
    name: String,
    stream: InputStream
): ArchiveInputStream<*> {
    try {
        // Buffering gives format detection the mark/reset support it needs, and the same buffered
        // stream goes to the archive reader so the peeked bytes are read again.
        val buffered = stream.buffered()
        // Use Commons Compress format detection, but with a buffered input stream.
        val format = ArchiveStreamFactory.detect(buffered)
        log("unzip {} {} (detected {} format)", file, dest, format)
        return ArchiveStreamFactory().createArchiveInputStream(
            format,
            buffered
        )
    } catch (e: ArchiveException) {
        // On failure the message lists every archive and compressor format the available providers
        // offer, merged into one set.
        val existingArchiveFormats = ArchiveStreamFactory.findAvailableArchiveInputStreamProviders().keys
        val existingFileFormats = CompressorStreamFactory.findAvailableCompressorInputStreamProviders().keys
        throw UserError(
            "Don't know how to unpack file $name\n" +
                    "Supported formats are: ${existingArchiveFormats + existingFileFormats}"
        )
    }
}
