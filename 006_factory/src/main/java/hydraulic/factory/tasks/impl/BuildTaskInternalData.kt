package hydraulic.factory.tasks.impl

import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap

/** What the engine works out about a task by looking at its class. */
object BuildTaskInternalData {
    /**
     * Walks from the top superclass down, so a base class's fields come before a subclass's.
     */
    private fun instanceFields(task: BuildTask): List<Field> =
        generateSequence<Class<*>>(task.javaClass) { it.superclass }
            .toList().asReversed()
            .flatMap { c -> c.declaredFields.filter { !Modifier.isStatic(it.modifiers) } }

    /**
     * A field that cannot be read counts as null rather than failing.
     */
    private fun Field.valueIn(task: BuildTask): Any? = runCatching { isAccessible = true; get(task) }.getOrNull()

    /** The tasks held in [task]'s fields, other than itself, each once. */
    fun tasksInFields(task: BuildTask): List<BuildTask> {
        // An identity set, so two distinct tasks that compare equal are both kept.
        val seen = Collections.newSetFromMap(IdentityHashMap<BuildTask, Boolean>())
        return instanceFields(task).mapNotNull { it.valueIn(task) as? BuildTask }
            .filter { it !== task && seen.add(it) }
    }

    /** The words of the class name without a trailing "Task": `JDKInputsTask` gives `JDK`, `Inputs`. */
    fun classWords(task: BuildTask): List<String> =
        task.javaClass.simpleName.ifEmpty { task.javaClass.name.substringAfterLast('.') }
            .removeSuffix("Task")
            .split(Regex("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])|[^A-Za-z0-9]+"))
            .filter { it.isNotEmpty() }

    /**
     * The task's own unavailability, after clearing each [OptionalDependency] field whose task is unavailable, so the
     * task sees the dependency as absent.
     */
    fun calculatedUnavailability(task: BuildTask): BuildTask.Unavailable? {
        instanceFields(task).filter { it.isAnnotationPresent(OptionalDependency::class.java) }.forEach { field ->
            val dependency = field.valueIn(task) as? BuildTask ?: return@forEach
            // Recursing clears the dependency's own optional fields too, before its availability
            // is judged.
            if (calculatedUnavailability(dependency) != null) field.set(task, null)
        }
        // An unavailable optional dependency never makes this task unavailable. Only the task's
        // own reason counts.
        return task.taskUnavailability
    }
}
