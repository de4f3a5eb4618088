/*
 * Writes a directory tree into a zip archive at a destination that is created or truncated,
 * compressing entry data in parallel on a pool with one thread per processor. The tree is first
 * walked into a list. Each path then becomes an entry carrying its Unix mode, timestamp, size and
 * method. Directories are written straight to the output stream, while files and symlinks are
 * queued on the scatter creator, whose results writeTo appends at the end.
 */
package hydraulic.shell.impl

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.withProgress

import hydraulic.shell.Shell

import java.io.ByteArrayInputStream
import java.nio.channels.FileChannel
import java.nio.file.FileVisitOption
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.Executors
import java.util.zip.ZipEntry

import kotlin.io.path.fileSize
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.readSymbolicLink
import kotlin.io.use

import org.apache.commons.compress.archivers.zip.ParallelScatterZipCreator
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream

fun Shell.zipImpl(source: Path, destination: Path) {
    require(source.isDirectory())
    val es = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())
    NIOScatterGatherBackingStoreSupplier(destination).use { storeSupplier ->
        val creator = ParallelScatterZipCreator(es, storeSupplier)
        FileChannel.open(destination, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE).use { fc ->
            ZipArchiveOutputStream(fc).use { archiver ->
                val files = withReport("Preparing to zip file tree") {
                    // Links are followed during the walk only under ALWAYS_FOLLOW; otherwise they
                    // are listed as links and stored as symlink entries below.
                    val options = if (symLinkFollowing == Shell.SymlinkFollowing.ALWAYS_FOLLOW) arrayOf(FileVisitOption.FOLLOW_LINKS) else emptyArray()
                    Files.walk(source, *options).use { it.toList() }
                }
                files.withProgress(progressTracker, ProgressReport.createIndeterminate("Zip: Compressing files")).forEach {
                    // The walk includes the root itself, which gets no entry.
                    if (it != source) {
                        // Names use forward slashes, and real directories get a trailing slash;
                        // for example, sub\dir becomes sub/dir/, and that slash is what makes
                        // entry.isDirectory true.
                        val entryName = source.relativize(it).toString().replace('\\', '/').let { path ->
                            if (!it.isSymbolicLink() && it.isDirectory() && !path.endsWith('/')) {
                                "$path/"
                            } else {
                                path
                            }
                        }
                        val entry = ZipArchiveEntry(entryName)
                        // Permission bits are read without following links, so a link keeps its
                        // own mode before the type bits are added.
                        entry.unixMode = getPosixMode(it, followSymLinks = false).getMode()
                        if (it.isSymbolicLink()) {
                            // Symbolic link file type bits
                            entry.unixMode = entry.unixMode or 0xa000
                        } else {
                            // Directory or regular file type bits in the Unix half of the external attributes
                            entry.externalAttributes = entry.externalAttributes or if (entry.isDirectory) 0x40000000L else 0x80000000L
                        }
                        entry.lastModifiedTime = it.getLastModifiedTime()
                        entry.size = it.fileSize()
                        entry.method = when (zipOptions.compressionLevel) {
                            Shell.CompressionLevel.STANDARD -> ZipEntry.DEFLATED
                            Shell.CompressionLevel.NONE -> ZipEntry.STORED
                        }
                        // Directory entries carry no data, so they go out immediately in walk
                        // order, ahead of every queued file.
                        if (entry.isDirectory && !entry.isUnixSymlink) {
                            archiver.putArchiveEntry(entry)
                            archiver.closeArchiveEntry()
                        } else {
                            // The supplier runs later on a pool thread: a symlink's stored content
                            // is its target path as text, and a regular file is opened only when
                            // its entry is compressed.
                            creator.addArchiveEntry(entry) {
                                if (entry.isUnixSymlink) {
                                    val link = it.readSymbolicLink().toString().replace('\\', '/')
                                    ByteArrayInputStream(link.toByteArray())
                                } else {
                                    it.inputStream().buffered(DEFAULT_BUFFER_SIZE)
                                }
                            }
                        }
                    }
                }
                // writeTo waits for the queued compression tasks and appends their output after
                // the directory entries already in the archive.
                withReport("Zip: Combining files") {
                    creator.writeTo(archiver)
                }
            }
        }
    }
}
