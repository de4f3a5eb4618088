package hydraulic.utils.text

import java.io.BufferedReader
import java.io.InputStream
import java.io.PushbackInputStream

/** Reads text that may start with a UTF-8 byte order mark. */
object UnicodeInputStream {
    /** A UTF-8 reader over [stream] that skips a leading byte order mark. */
    @JvmStatic
    fun streamToReader(stream: InputStream): BufferedReader {
        val input = PushbackInputStream(stream, 3)
        val head = input.readNBytes(3)
        val bom = head.size == 3 && head[0] == 0xEF.toByte() && head[1] == 0xBB.toByte() && head[2] == 0xBF.toByte()
        if (!bom) input.unread(head)
        return input.bufferedReader(Charsets.UTF_8)
    }
}
