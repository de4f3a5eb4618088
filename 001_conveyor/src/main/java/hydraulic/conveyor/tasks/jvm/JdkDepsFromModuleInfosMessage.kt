/*
 * Renders the set of JDK dependencies found in module infos, reading the set's contents at
 * invocation time.
 */
package hydraulic.conveyor.tasks.jvm

internal class JdkDepsFromModuleInfosMessage(private val jdkDepsFromModuleInfos: MutableSet<String>) : () -> String {
        override fun invoke(): String =
            "JDK deps from module infos: $jdkDepsFromModuleInfos"
}
