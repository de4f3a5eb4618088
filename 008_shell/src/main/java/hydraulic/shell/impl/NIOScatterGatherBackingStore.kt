/*
 * Buffers bytes in a temporary file. Writes go to a stream opened at construction, each
 * getInputStream call opens a new read stream, and close deletes the file.
 */
package hydraulic.shell.impl

import org.apache.commons.compress.parallel.ScatterGatherBackingStore
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

internal class NIOScatterGatherBackingStore(private val path: Path) : ScatterGatherBackingStore {

    private val output: OutputStream = Files.newOutputStream(path)
    private var input: InputStream? = null
    private var closed = false

    override fun close() {
        try {
            closeForWriting()
        } finally {
            Files.deleteIfExists(path)
        }
        input?.close()
        input = null
    }

    override fun getInputStream(): InputStream = Files.newInputStream(path).also { input = it }

    override fun writeOut(data: ByteArray, offset: Int, length: Int) {
        output.write(data, offset, length)
    }

    override fun closeForWriting() {
        // The closed flag lets close call this after an explicit call without closing the output
        // twice.
        if (closed) return
        output.close()
        closed = true
    }

}
