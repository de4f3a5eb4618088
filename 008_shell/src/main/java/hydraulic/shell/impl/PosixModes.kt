package hydraulic.shell.impl

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink

private fun linkOptions(follow: Boolean) = if (follow) emptyArray() else arrayOf(LinkOption.NOFOLLOW_LINKS)

/** The POSIX permissions of this path, of the link itself unless [followSymlinks]. */
@JvmName("posixModeOf")
fun Path.getPosixMode(followSymlinks: Boolean): Set<PosixFilePermission> =
    Files.getPosixFilePermissions(this, *linkOptions(followSymlinks))

fun getPosixMode(path: Path, followSymLinks: Boolean): Set<PosixFilePermission> = path.getPosixMode(followSymLinks)

/** Like [getPosixMode], but null where the file system has no POSIX permissions. */
fun getPosixModeOrNull(path: Path, followLinks: Boolean): Set<PosixFilePermission>? =
    try { path.getPosixMode(followLinks) } catch (e: UnsupportedOperationException) { null }

fun Path.setPosixMode(mode: Set<PosixFilePermission>) {
    Files.setPosixFilePermissions(this, mode)
}

/**
 * Sets [fileMode] on files and [dirMode] on directories: at [path] and, when [recursive], everything under it. A mode
 * is octal (`755`), `rwxr-xr-x`, or symbolic clauses like `u+rw,go-w` (no class means all); `""` leaves that kind as
 * it is. Links inside the tree are left alone.
 */
internal fun chmodImpl(path: Path, fileMode: String, dirMode: String, recursive: Boolean) {
    val paths = if (recursive && path.isDirectory()) Files.walk(path).use { it.toList() } else listOf(path)
    for (p in paths) {
        if (p != path && p.isSymbolicLink()) continue
        val mode = if (p.isDirectory()) dirMode else fileMode
        if (mode.isNotEmpty()) p.setPosixMode(applyMode(p.getPosixMode(true), mode))
    }
}

private val permissionClasses = mapOf('u' to "OWNER", 'g' to "GROUP", 'o' to "OTHERS")
private val permissionKinds = mapOf('r' to "READ", 'w' to "WRITE", 'x' to "EXECUTE")

private fun applyMode(current: Set<PosixFilePermission>, mode: String): Set<PosixFilePermission> {
    if (mode.matches(Regex("[0-7]{1,4}"))) return convertOctalPermissions(mode)
    if (mode.matches(Regex("([r-][w-][x-]){3}"))) return PosixFilePermissions.fromString(mode)
    val result = current.toMutableSet()
    for (clause in mode.split(',')) {
        val (who, op, what) = Regex("([ugoa]*)([+=-])([rwx]*)").matchEntire(clause)?.destructured
            ?: throw IllegalArgumentException("Bad chmod mode: $mode")
        val classes = if (who.isEmpty() || 'a' in who) "ugo" else who
        val perms = classes.flatMap { c -> what.map { k -> PosixFilePermission.valueOf("${permissionClasses[c]}_${permissionKinds[k]}") } }
        if (op == "=") result.removeAll { p -> classes.any { p.name.startsWith(permissionClasses[it]!! + "_") } }
        if (op == "-") result -= perms.toSet() else result += perms
    }
    return result
}
