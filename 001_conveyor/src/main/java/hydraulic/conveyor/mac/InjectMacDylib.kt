package hydraulic.conveyor.mac

import hydraulic.utils.error.UserError
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Path
import kotlin.io.path.readBytes
import kotlin.io.path.writeBytes

private const val LC_SEGMENT = 0x1
private const val LC_LOAD_DYLIB = 0xc
private const val LC_SEGMENT_64 = 0x19

/**
 * Makes the Mach-O executable [exe] load the library [loadPath] at start, by adding an `LC_LOAD_DYLIB` command after
 * the existing load commands of each architecture slice. The command goes into the padding between the commands and
 * the first section, so the file's size and layout stay the same. With [removePaths], commands already naming
 * [loadPath] are removed first; without it, a slice that already loads it is left as it is. A code signature the
 * file had is no longer valid afterwards.
 */
fun injectMacDylib(exe: Path, loadPath: String, removePaths: Boolean) {
    val bytes = exe.readBytes()
    val whole = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN)
    // The fat header and its table of slices are big-endian. The slices themselves are read
    // little-endian in injectIntoSlice.
    if (whole.getInt(0) == 0xcafebabe.toInt()) {
        for (i in 0 until whole.getInt(4)) {
            // Each fat_arch entry is 20 bytes, after the 8-byte fat header. The slice's file
            // offset is the entry's third word, at entry + 8.
            val entry = 8 + i * 20
            injectIntoSlice(exe, bytes, whole.getInt(entry + 8), loadPath, removePaths)
        }
    } else {
        injectIntoSlice(exe, bytes, 0, loadPath, removePaths)
    }
    exe.writeBytes(bytes)
}

private fun injectIntoSlice(exe: Path, bytes: ByteArray, start: Int, loadPath: String, removePaths: Boolean) {
    val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    val is64 = when (buf.getInt(start)) {
        0xfeedfacf.toInt() -> true
        0xfeedface.toInt() -> false
        else -> throw UserError("${exe.fileName} is not a little-endian Mach-O file, can't add a library to it.")
    }
    val headerSize = if (is64) 32 else 28
    val commandsStart = start + headerSize
    var ncmds = buf.getInt(start + 16)
    var sizeofcmds = buf.getInt(start + 20)

    // Walk the commands: note where section data starts and where commands for the library are.
    var firstSection = Int.MAX_VALUE
    val existing = ArrayList<Pair<Int, Int>>()
    var at = commandsStart
    repeat(ncmds) {
        val cmd = buf.getInt(at)
        val size = buf.getInt(at + 4)
        when (cmd) {
            LC_SEGMENT_64, LC_SEGMENT -> {
                // These are the segment command size, the section record size, and the section's
                // file offset field: 72/80/48 for 64-bit and 56/68/40 for 32-bit.
                val (segHeader, sectSize, offsetField) = if (cmd == LC_SEGMENT_64) Triple(72, 80, 48) else Triple(56, 68, 40)
                // nsects sits 8 bytes before the end of the segment header.
                for (s in 0 until buf.getInt(at + segHeader - 8)) {
                    val offset = buf.getInt(at + segHeader + s * sectSize + offsetField)
                    // Sections with offset 0 have no file data, so they don't limit the padding.
                    // Offsets count from the slice start.
                    if (offset != 0) firstSection = minOf(firstSection, offset)
                }
            }
            // The name offset at +8 counts from the start of the command.
            LC_LOAD_DYLIB -> if (cString(bytes, at + buf.getInt(at + 8)) == loadPath) existing += at to size
        }
        at += size
    }
    // Without removePaths, a slice that already loads the library is left alone, so the command is
    // never added twice.
    if (existing.isNotEmpty() && !removePaths) return

    // Remove the existing commands for the library, last first so the earlier offsets stay right.
    for ((offset, size) in existing.asReversed()) {
        val end = commandsStart + sizeofcmds
        // This moves the later commands down over the removed one. end is recomputed each time
        // because sizeofcmds shrinks.
        System.arraycopy(bytes, offset + size, bytes, offset, end - offset - size)
        // This zeroes the tail the shift left behind, so it is padding again.
        bytes.fill(0, end - size, end)
        ncmds--
        sizeofcmds -= size
    }

    // dylib_command: cmd, cmdsize, name offset, timestamp, current and compatibility version, then the name.
    val align = if (is64) 8 else 4
    // The size is the 24-byte header plus the name and its NUL, rounded up to the alignment. A
    // 20-character path in a 64-bit slice gives (24+21+7)/8*8 = 48.
    val cmdSize = (24 + loadPath.length + 1 + align - 1) / align * align
    val insertAt = commandsStart + sizeofcmds
    // The command must end before the first section's data, or before the end of the file when
    // there are no sections.
    UserError.verify(insertAt + cmdSize <= if (firstSection == Int.MAX_VALUE) bytes.size else start + firstSection,
        "${exe.fileName} has no room after its load commands to add one for $loadPath.")
    buf.putInt(insertAt, LC_LOAD_DYLIB).putInt(insertAt + 4, cmdSize).putInt(insertAt + 8, 24)
        .putInt(insertAt + 12, 2).putInt(insertAt + 16, 0x10000).putInt(insertAt + 20, 0x10000)
    // This zeroes the name area first, so the NUL terminator and the padding after the name are in
    // place.
    bytes.fill(0, insertAt + 24, insertAt + cmdSize)
    loadPath.toByteArray().copyInto(bytes, insertAt + 24)
    // The header counts change only after the command is fully written.
    buf.putInt(start + 16, ncmds + 1).putInt(start + 20, sizeofcmds + cmdSize)
}

private fun cString(bytes: ByteArray, from: Int): String {
    var end = from
    // This stops at the first NUL or at the end of the array.
    while (end < bytes.size && bytes[end] != 0.toByte()) end++
    return String(bytes, from, end - from)
}
