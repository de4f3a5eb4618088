package hydraulic.factory.jvm

import hydraulic.factory.tasks.Gettable
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readLines

/**
 * A JDK or a linked JVM image laid out at [path]. Its `release` file gives the version; its `jmods` folder, when it
 * has one, the modules jlink can link a JVM from.
 */
class JDK(val path: Path?) : Gettable {
    /** The `KEY="value"` lines of the `release` file. */
    val release: Map<String, String> by lazy {
        // A null path or a missing release file gives an empty map, and then version is null.
        val file = path?.resolve("release")?.takeIf { it.isRegularFile() } ?: return@lazy emptyMap()
        // Splits on the first '=' only and strips the quotes: JAVA_VERSION="17.0.2" gives
        // JAVA_VERSION to 17.0.2.
        file.readLines().mapNotNull { line ->
            line.split('=', limit = 2).takeIf { it.size == 2 }?.let { (k, v) -> k.trim() to v.trim().removeSurrounding("\"") }
        }.toMap()
    }

    /**
     * Runtime.Version.parse throws if the recorded version is malformed.
     */
    val version: Runtime.Version? get() = release["JAVA_VERSION"]?.let(Runtime.Version::parse)

    /** The names of the modules in `jmods`, empty when the JDK has none (then it can't be linked from). */
    val modulesForLinking: List<String> by lazy {
        val jmods = path?.resolve("jmods")?.takeIf { it.isDirectory() } ?: return@lazy emptyList()
        // Sorted so the module list has the same order on every file system.
        jmods.listDirectoryEntries("*.jmod").map { it.name.removeSuffix(".jmod") }.sorted()
    }

    /**
     * Throws IllegalStateException for a JDK with no path.
     */
    override val pathToGet: Path get() = checkNotNull(path) { "This JDK has no files." }

    override fun toString() = "JDK ${release["JAVA_VERSION"]} (${release["IMPLEMENTOR"]}, ${release["OS_NAME"]} ${release["OS_ARCH"]}) at $path"
}
