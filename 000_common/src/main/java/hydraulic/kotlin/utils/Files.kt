package hydraulic.kotlin.utils

import hydraulic.utils.error.ExtendedNoSuchFileException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

/** Returns [path] if it exists, else throws an [ExtendedNoSuchFileException] that says why it was needed. */
fun verifyExists(path: Path, requiredBecause: String? = null): Path {
    if (!Files.exists(path)) throw ExtendedNoSuchFileException(path, requiredBecause)
    return path
}

/** Returns this path if it is an existing regular file, else throws. */
fun Path.verifyIsExistingFile(): Path {
    verifyExists(this)
    // A directory or any other non-regular path throws IllegalArgumentException.
    require(Files.isRegularFile(this)) { "$this is not a regular file" }
    return this
}

/** Returns [path] if it is an existing directory, else throws. */
fun verifyIsExistingDirectory(path: Path): Path {
    verifyExists(path)
    require(Files.isDirectory(path)) { "$path is not a directory" }
    return path
}

/** Copies the whole stream to [out] through a 1 MiB buffer and returns the number of bytes copied. */
fun InputStream.fasterTransferTo(out: OutputStream): Long {
    // Each call allocates its own 1 MiB buffer.
    val buffer = ByteArray(1024 * 1024)
    var total = 0L
    while (true) {
        val n = read(buffer)
        // read returns -1 only at end of stream. A read of 0 writes nothing and loops again.
        if (n < 0) return total
        out.write(buffer, 0, n)
        total += n
    }
}
