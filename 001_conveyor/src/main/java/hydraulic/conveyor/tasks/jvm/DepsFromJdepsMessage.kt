/*
 * Renders the jdeps dependency set as one line of text, reading the set's current contents each
 * time it is invoked.
 */
package hydraulic.conveyor.tasks.jvm

internal class DepsFromJdepsMessage(private val depsFromJDeps: MutableSet<String>) : () -> String {
    override fun invoke(): String =
        "Deps from jdeps: $depsFromJDeps"
}
