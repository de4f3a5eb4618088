package hydraulic.conveyor.osdetect

import dev.hydraulic.types.machines.CPUArchitectures

/**
 * Reads the header of a file that may be an ELF binary: whether it is one, the Unix it was built for and its CPU.
 * Linux libraries mostly leave the OS ABI byte at 0 (System V), so that counts as Linux.
 */
class ElfDetector(private val header: ByteArray) {
    /**
     * Twenty bytes reach the machine field at bytes 18 and 19, which cpu reads.
     */
    val isElf: Boolean = header.size >= 20 && header[0] == 0x7F.toByte() && String(header, 1, 3, Charsets.US_ASCII) == "ELF"

    /** From the OS ABI byte: `linux`, `freebsd`, …; only meaningful when [isElf]. */
    val unixFlavor: String
        get() = when (val abi = header[7].toInt()) {
            // Both 0 (System V) and 3 count as Linux.
            0, 3 -> "linux"
            1 -> "hp-ux"
            2 -> "netbsd"
            6 -> "solaris"
            9 -> "freebsd"
            12 -> "openbsd"
            else -> "OS ABI $abi"
        }

    /** From the machine field, in the byte order the header states; null for CPUs no machine has. */
    val cpu: CPUArchitectures?
        get() {
            val lo = header[18].toInt() and 0xFF
            val hi = header[19].toInt() and 0xFF
            // Byte 5 is the data encoding: 2 means big-endian, so the first byte is the high one.
            // Anything else is read little-endian.
            return when (if (header[5].toInt() == 2) (lo shl 8) or hi else (hi shl 8) or lo) {
                0x3E -> CPUArchitectures.AMD64
                0xB7 -> CPUArchitectures.AARCH64
                else -> null
            }
        }
}
