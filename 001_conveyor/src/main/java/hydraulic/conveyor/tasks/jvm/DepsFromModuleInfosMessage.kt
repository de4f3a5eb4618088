/*
 * Renders the dependency set taken from module infos as one line of text, reading the set's
 * contents whenever it is invoked.
 */
package hydraulic.conveyor.tasks.jvm

internal class DepsFromModuleInfosMessage(private val depsFromModuleInfos: MutableSet<String>) : () -> String {
        override fun invoke(): String =
            "Deps from module infos: $depsFromModuleInfos"
}
