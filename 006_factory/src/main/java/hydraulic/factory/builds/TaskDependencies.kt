package hydraulic.factory.builds

import hydraulic.factory.tasks.BuildTask

/** The tasks a task needs built before it. */
class TaskDependencies(private val tasks: List<BuildTask>) : Iterable<BuildTask> by tasks {
    /**
     * A null adds nothing. Order and duplicates are kept.
     */
    operator fun plus(other: TaskDependencies?): TaskDependencies = TaskDependencies(tasks + (other ?: emptyList()))
}
