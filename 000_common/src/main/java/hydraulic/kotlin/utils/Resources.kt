package hydraulic.kotlin.utils

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/** Copies the class path resource [name] (as [Class.getResourceAsStream] resolves it against [from]) to [to], replacing it. */
fun copyResourceTo(from: Class<*>, name: String, to: Path) {
    // A null stream means the resource was not found. This fails at once with
    // IllegalStateException rather than later with a NullPointerException.
    val stream = checkNotNull(from.getResourceAsStream(name)) { "Resource $name is not on the class path" }
    stream.use { Files.copy(it, to, StandardCopyOption.REPLACE_EXISTING) }
}
