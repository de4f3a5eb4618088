package hydraulic.factory.tasks

import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.impl.BuildTaskInternalData
import hydraulic.shell.Shell
import java.util.ResourceBundle

/**
 * A unit of work in a build. The scheduler builds a task's [taskDependencies] before it, and skips a task whose
 * [taskUnavailability] is set.
 */
interface BuildTask {
    /** The lower-case name the task is invoked by, by default the kebab-cased class name without "Task" (`MacAppTask` is `mac-app`). */
    val cliName: String
        get() = BuildTaskInternalData.classWords(this).joinToString("-").lowercase()

    /** The name shown in progress output and dependency trees, by default the words of the class name (`Mac App`). */
    val taskDisplayName: String
        get() = BuildTaskInternalData.classWords(this).joinToString(" ")

    /**
     * Null means the task has no description to show.
     */
    fun description(translations: ResourceBundle?): String? = null

    /** Whether the task talks to the user on the console, so other output must wait while it runs. */
    val usesConsole: Boolean get() = false

    /** Why the task can't be built here, or null if it can. */
    val taskUnavailability: Unavailable? get() = null

    /** By default, the tasks held in this task's fields (each once, in declaration order). */
    val taskDependencies: TaskDependencies
        get() = TaskDependencies(BuildTaskInternalData.tasksInFields(this))

    /**
     * Runs only after every task in taskDependencies has been built.
     */
    fun build(shell: Shell)

    /**
     * Open, so callers can give more specific reasons such as DisabledByConfiguration.
     */
    open class Unavailable(val reason: String)

    /** The task is switched off by the config [key]. */
    class DisabledByConfiguration(val key: String) : Unavailable("Disabled by the configuration key $key")
}
