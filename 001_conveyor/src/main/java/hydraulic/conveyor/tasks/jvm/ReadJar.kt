package hydraulic.conveyor.tasks.jvm

import java.nio.file.Path
import java.util.jar.JarFile
import java.util.zip.ZipFile

/** Opens [path] as a multi-release JAR seen by [forJavaVersion] and passes it to [block]. */
fun <T> readJar(path: Path, forJavaVersion: Runtime.Version, block: (JarFile) -> T?): T? =
    JarFile(path.toFile(), true, ZipFile.OPEN_READ, forJavaVersion).use(block)
