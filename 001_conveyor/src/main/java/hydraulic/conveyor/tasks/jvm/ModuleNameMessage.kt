/*
 * Builds a log line that pairs a module name with its JAR path.
 */
package hydraulic.conveyor.tasks.jvm

import java.nio.file.Path

internal class ModuleNameMessage(private val moduleName: String, private val jar: Path) : () -> String {
        override fun invoke(): String =
            "Module $moduleName: $jar"
}
