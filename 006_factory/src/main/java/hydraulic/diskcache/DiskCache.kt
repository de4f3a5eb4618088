package hydraulic.diskcache

import hydraulic.utils.hashing.fingerprint
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.copyToRecursively
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteRecursively
import kotlin.io.path.exists

/**
 * A cache of directories on disk under [root], one per key. An entry is filled in a fresh directory and then moved into
 * place, so it appears whole or not at all.
 */
@OptIn(kotlin.io.path.ExperimentalPathApi::class)
class DiskCache(root: Path) {
    /** Absolute, as entry paths are handed to shells that resolve relative paths against their own directory. */
    val root: Path = root.toAbsolutePath()

    /** An entry's directory, valid while the entry is open. */
    class OpenedEntry(val directory: Path) : AutoCloseable {
        // Nothing is released on close.
        override fun close() {}
    }

    /**
     * One lock object per entry name, never removed. It serialises updates to an entry within this
     * process only.
     */
    private val locks = ConcurrentHashMap<String, Any>()

    /**
     * The directory name is the first 40 characters of the key's fingerprint, so its length does
     * not grow with the key.
     */
    private fun entryPath(key: String): Path = root.resolve(key.fingerprint().take(40))

    /** Opens the entry for [key], running [block] in a fresh directory to fill it first if it's missing or [rerun] is set. */
    fun get(key: String, rerun: Boolean = false, block: (Path) -> Unit): OpenedEntry = update(key, rerun, false, block)

    /** Runs [block] on a working copy of the entry for [key] (empty if it's missing or [rerun] is set), then replaces the entry with it. */
    fun edit(key: String, rerun: Boolean, block: (Path) -> Unit): OpenedEntry = update(key, rerun, true, block)

    private fun update(key: String, rerun: Boolean, always: Boolean, block: (Path) -> Unit): OpenedEntry {
        val entry = entryPath(key)
        synchronized(locks.computeIfAbsent(entry.fileName.toString()) { Any() }) {
            // A plain get of an existing entry returns without copying or locking out readers for
            // long.
            if (entry.exists() && !rerun && !always) return OpenedEntry(entry)
            // The work directory is made inside root so the atomic moves below stay on one file
            // store.
            val work = Files.createTempDirectory(root.createDirectories(), "tmp-")
            try {
                // An edit starts from a copy of the current entry unless rerun asks for an empty
                // one.
                if (entry.exists() && !rerun) entry.copyToRecursively(work, followLinks = false, overwrite = true)
                block(work)
                if (entry.exists()) {
                    val old = Files.createTempDirectory(root, "old-")
                    // A directory move cannot replace a non-empty target, so the old entry is
                    // moved aside first. Between this move and the next the entry is briefly
                    // missing.
                    Files.move(entry, old.resolve("entry"), StandardCopyOption.ATOMIC_MOVE)
                    old.deleteRecursively()
                }
                Files.move(work, entry, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                // If block or a move throws, this removes the partly filled work directory.
                work.deleteRecursively()
            }
            return OpenedEntry(entry)
        }
    }
}
