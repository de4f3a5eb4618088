/*
 * Builds the log text announcing that the given JAR is being repacked.
 */
package hydraulic.conveyor.tasks.jvm

import java.nio.file.Path

internal class RepackingJarMessage(private val jar: Path) : () -> String {
    override fun invoke(): String =
        "Repacking JAR $jar"
}
