@file:JvmName("UNIXModes")

package hydraulic.shell.impl

import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermission.*
import java.util.HashSet

/**
 * An ordered list of PosixFilePermissions corresponding to the UNIX mode bits, from first to last.
 * See [convertOctalPermissions] for information about how to use this.
 */
val unixPermissions by lazy { listOf(
        OTHERS_EXECUTE, OTHERS_WRITE, OTHERS_READ,
        GROUP_EXECUTE, GROUP_WRITE, GROUP_READ,
        OWNER_EXECUTE, OWNER_WRITE, OWNER_READ
) }

/**
 * Converts an octal permission string, in the format commonly seen as the first arg
 * to `chmod`, into a set of permissions.
 */
fun convertOctalPermissions(octal: String): Set<PosixFilePermission> {
    val radix8 = octal
            .dropWhile { it == '0' }
            .let { if (it.isNotEmpty()) it else "0" }
    // Leading zeros are stripped first; "0755" becomes "755" and parses to 493. An all-zero string
    // becomes "0", giving no permissions.
    return convertOctalPermissions(radix8.toInt(8))
}

fun convertOctalPermissions(octal: Int): Set<PosixFilePermission> {
    val result = HashSet<PosixFilePermission>()
    // Bit i of the mode selects unixPermissions[i], so 0b100 is OTHERS_READ and 493 yields
    // rwxr-xr-x.
    repeat(9) {
        if ((octal shr it and 0b1) == 1)
            result.add(unixPermissions[it])
    }
    return result
}

fun Set<PosixFilePermission>.getMode(): Int {
    var mode = 0
    for (op in this) {
        val bitIDX = unixPermissions.indexOf(op)
        // Every PosixFilePermission value is in unixPermissions, so this check fails only if that
        // list stops covering the enum.
        check(bitIDX != -1)
        mode = mode or (1 shl bitIDX)
    }
    return mode
}
