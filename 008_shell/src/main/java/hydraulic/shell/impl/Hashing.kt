package hydraulic.shell.impl

import dev.hydraulic.progress.utils.StreamsAndIterators
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.shell.Shell
import hydraulic.utils.hashing.fingerprint
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest

/** See [Shell.hash] */
fun Shell.hashImpl(algorithm: String, path: Path, cache: Boolean = false): String {
    // Short aliases are matched case-insensitively; any other name is passed through unchanged, so
    // it must be a MessageDigest name or one of the fingerprint modes.
    val algo = when (algorithm.lowercase()) {
        "sha256" -> "SHA-256"
        "sha1" -> "SHA-1"
        "sha2" -> "SHA-256"
        else -> algorithm
    }

    if (Files.isRegularFile(path)) {
        // Single file.
        if (cache) {
            // Try and look in the cache to see if we can reuse a previous hash.
            val cachedHash = tryReadHashCache(algo, path)
            if (cachedHash != null)
                return cachedHash
        }
        val hash = when (algo) {
            Shell.FINGERPRINT -> path.fingerprint()
            Shell.FINGERPRINT_METADATA -> (path.fileName.toString() + "/" + annotateWithMetadata().annotate(path)).fingerprint()
            else -> {
                // Content is streamed with progress reporting rather than loaded whole, so large
                // files do not need to fit in memory.
                val inStream = StreamsAndIterators.inputStreamWithProgress(path, progressTracker, "Hashing ${path.fileName}")
                hashStreamContents(inStream, algo)
            }
        }
        // The metadata fingerprint can change without the file's contents or modified time
        // changing, so it cannot be keyed on the modified time.
        if (cache && algo != Shell.FINGERPRINT_METADATA) {
            // Metadata fingerprints are not cached.
            cacheHash(algo, path, hash)
        }
        return hash
    } else {
        // A tree.
        val annotator = when (algo) {
            Shell.FINGERPRINT_METADATA -> annotateWithMetadata()
            Shell.FINGERPRINT -> annotateWithFingerprints()
            else -> annotateWithHashes(algo)
        }
        // Trees may contain recursive symlinks, so set the symlink following mode.
        val previousFollowing = symLinkFollowing
        return try {
            // The previous mode is always restored in the finally block, even if tree() throws.
            symLinkFollowing = Shell.SymlinkFollowing.NEVER_FOLLOW
            // Ensure \r\n is converted to \n, as these should be platform agnostic.
            val content = tree(path, annotator = annotator)
                .replace("\r\n", "\n")
            // Tree hashes use the same fingerprint or digest as single files, applied to the UTF-8
            // bytes of the normalised tree listing.
            if (algo == Shell.FINGERPRINT || algo == Shell.FINGERPRINT_METADATA) {
                content.fingerprint()
            } else {
                MessageDigest.getInstance(algo)
                    .digest(content.toByteArray(Charsets.UTF_8))
                    .toHexString()
            }
        } finally {
            symLinkFollowing = previousFollowing
        }
    }
}

private fun Shell.tryReadHashCache(algorithm: String, path: Path): String? {
    // Reuses a stored hash only if the file's last modified time hasn't changed since it was stored.
    try {
        // The stored value has the form "<modified millis>:<hash>", for example
        // "1700000000000:ab12...", under an attribute named after the lowercased algorithm.
        val value = xattr(path, algorithm.lowercase())?.split(':') ?: return null
        val cachedModifiedTime = value[0]
        val cachedHash = value[1]
        val modifiedTime = Files.getLastModifiedTime(path).toMillis()
        if (modifiedTime == cachedModifiedTime.toLong()) {
            // We can use the cached value.
            return cachedHash
        } else {
            return null
        }
    } catch (e: Exception) {
        return null
    }
}

private fun Shell.cacheHash(algorithm: String, path: Path, hash: String) {
    try {
        val modifiedTime = Files.getLastModifiedTime(path).toMillis()
        xattr(path, algorithm.lowercase(), "${modifiedTime}:$hash")
    } catch (_: Exception) {
    }
}

@Suppress("NAME_SHADOWING")
fun hashStreamContents(inStream: InputStream, algorithm: String): String {
    val inStream = DigestInputStream(inStream, MessageDigest.getInstance(algorithm))
    // Read all data.
    val buffer = ByteArray(1 * 1024 * 1024)
    inStream.use {
        while (it.read(buffer) != -1) {
            // Keep reading
        }
    }
    return inStream.messageDigest.digest().toHexString()
}
