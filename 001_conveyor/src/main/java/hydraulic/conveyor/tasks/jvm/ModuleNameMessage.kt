package hydraulic.conveyor.tasks.jvm

import java.nio.file.Path

import kotlin.jvm.internal.Ref

/**
 * Reads the Ref when logged, so a later-assigned module name is shown.
 */
internal class ModuleNameMessage(private val moduleName: Ref.ObjectRef<String>, private val jar: Path) : () -> String {
        override fun invoke(): String =
            "Module ${moduleName.element}: $jar"
}
