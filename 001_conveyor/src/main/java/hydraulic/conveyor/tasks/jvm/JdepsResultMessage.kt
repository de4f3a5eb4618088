/*
 * Formats the jdeps output lines for a path as a bulleted list, headed by the path's file name.
 */
package hydraulic.conveyor.tasks.jvm

import hydraulic.kotlin.utils.text.bulletedList

import java.nio.file.Path

internal class JdepsResultMessage(private val path: Path, private val jdepsOutput: List<String>) : () -> String {
        override fun invoke(): String =
            "JDeps result for ${path.fileName} is:\n${jdepsOutput.bulletedList()}"

}
