package hydraulic.conveyor.mac

import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest
import java.text.Normalizer

/** The path as macOS's HFS+ stores names: Unicode decomposed (NFD), with `/` separators. */
fun normalizeForHFSPlus(path: Path): String = Normalizer.normalize(path.joinToString("/"), Normalizer.Form.NFD)

/** The [algorithm] digest of the UTF-8 bytes of [text]. */
fun digestToByteArray(text: String, algorithm: String): ByteArray = MessageDigest.getInstance(algorithm).digest(text.toByteArray())

/** The [algorithm] digest of the file's bytes. */
fun digestToByteArray(file: Path, algorithm: String): ByteArray =
    DigestInputStream(Files.newInputStream(file), MessageDigest.getInstance(algorithm)).use {
        // Reading to the end feeds every byte through the digest, while the copied bytes are
        // thrown away, so a large file is never held in memory.
        it.transferTo(java.io.OutputStream.nullOutputStream())
        it.messageDigest.digest()
    }
