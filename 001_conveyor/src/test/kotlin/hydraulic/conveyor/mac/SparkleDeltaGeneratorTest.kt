/*
 * Tests delta files between two directory trees. tree writes a map of files under the temp
 * directory, createDelta writes a delta for two roots, and read parses the result back. A delta
 * holds a six-byte header that names the compression mode, then one XZ stream. The stream holds a
 * fixed four-byte prefix, two 20-byte tree hashes, a length-prefixed NUL-separated key list, and
 * the command codes, of which only the first is read. The tests check the hashes, the key per
 * changed path and the order of commands, and that a missing source tree fails.
 */
package hydraulic.conveyor.mac

import java.io.DataInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.createDirectories
import kotlin.io.path.inputStream
import kotlin.io.path.writeBytes
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream
import org.junit.jupiter.api.io.TempDir

class SparkleDeltaGeneratorTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Only the first command code is kept; later commands are not parsed.
     */
    private class Delta(val srcHash: ByteArray, val dstHash: ByteArray, val keys: List<String>, val firstCommand: Int)

    /** Reads back the header, the tree hashes, the keys and the first command code of a delta file. */
    private fun read(delta: Path): Delta = delta.inputStream().use { raw ->
        val header = raw.readNBytes(6)
        assertEquals("spk!", String(header, 0, 4))
        /**
         * Byte 4 must be the LZMA mode; byte 5 is read but not checked.
         */
        assertEquals(SparkleDeltaGenerator.Compression.LZMA.mode, header[4].toInt())
        /**
         * Everything after the six header bytes is decompressed as one XZ stream.
         */
        val body = DataInputStream(XZCompressorInputStream(raw))
        assertContentEquals(byteArrayOf(3, 0, 1, 0), body.readNBytes(4))
        val srcHash = body.readNBytes(20)
        val dstHash = body.readNBytes(20)
        /**
         * The length of the key block is an 8-byte little-endian long.
         */
        val keysLength = ByteBuffer.wrap(body.readNBytes(8)).order(ByteOrder.LITTLE_ENDIAN).long
        /**
         * A trailing NUL leaves an empty last piece, which the filter drops, so an empty block
         * gives an empty list.
         */
        val keys = String(body.readNBytes(keysLength.toInt())).split('\u0000').filter { it.isNotEmpty() }
        /**
         * The byte right after the keys is the first command; for identical trees the test expects
         * it to be 0.
         */
        Delta(srcHash, dstHash, keys, body.read())
    }

    private fun tree(name: String, files: Map<String, ByteArray>): Path {
        val root = dir.resolve(name)
        // Parent directories are created first, so a key such as "sub/added.txt" makes its
        // directory.
        for ((path, bytes) in files) root.resolve(path).also { it.parent.createDirectories() }.writeBytes(bytes)
        return root
    }

    @Test
    fun `a delta between two trees holds their hashes and a command per change`() {
        // Seed 1 gives the same 10,000 bytes on every run.
        val big = Random(1).nextBytes(10_000)
        val before = tree("before", mapOf("same.txt" to "same".toByteArray(), "removed.txt" to "x".toByteArray(),
            "big.bin" to big, "tool.sh" to "echo".toByteArray()))
        val after = tree("after", mapOf("same.txt" to "same".toByteArray(), "sub/added.txt" to "new".toByteArray(),
            "big.bin" to big.copyOf().also { it[5000] = 1 }, "tool.sh" to "echo".toByteArray()))
        // tool.sh differs only in its permissions, yet the test still expects a key for it.
        Files.setPosixFilePermissions(after.resolve("tool.sh"), PosixFilePermissions.fromString("rwxr-xr-x"))
        Files.setPosixFilePermissions(before.resolve("tool.sh"), PosixFilePermissions.fromString("rw-r--r--"))

        val out = dir.resolve("update.delta")
        SparkleDeltaGenerator().createDelta(before, after, out)
        val delta = read(out)
        assertContentEquals(SparkleDeltaGenerator.hashTree(before), delta.srcHash)
        assertContentEquals(SparkleDeltaGenerator.hashTree(after), delta.dstHash)
        // same.txt is unchanged and has no key; the added file also brings its new parent
        // directory /sub as a key.
        assertEquals(setOf("/removed.txt", "/sub", "/sub/added.txt", "/big.bin", "/tool.sh"), delta.keys.toSet())
        // A command code of 1 is expected first, for the removal of removed.txt.
        assertEquals(1, delta.firstCommand, "deletions come first")
        // A relative root hashes the same as the absolute one.
        val relative = Path.of("").toAbsolutePath().relativize(after)
        assertContentEquals(SparkleDeltaGenerator.hashTree(after), SparkleDeltaGenerator.hashTree(relative))
    }

    @Test
    fun `identical trees give no commands and a missing tree fails`() {
        val a = tree("a", mapOf("f.txt" to "same".toByteArray()))
        val b = tree("b", mapOf("f.txt" to "same".toByteArray()))
        val out = dir.resolve("none.delta")
        SparkleDeltaGenerator().createDelta(a, b, out)
        val delta = read(out)
        assertEquals(emptyList(), delta.keys)
        assertEquals(0, delta.firstCommand)
        // A source tree that does not exist must fail with NoSuchFileException.
        assertFailsWith<NoSuchFileException> { SparkleDeltaGenerator().createDelta(dir.resolve("nowhere"), b, dir.resolve("bad.delta")) }
    }
}
