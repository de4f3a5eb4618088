package hydraulic.factory.tasks

/**
 * Marks a nullable `var` field holding a task this task can do without: if that task is unavailable, the field is set
 * to null before the build instead of the dependency being skipped behind the task's back.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class OptionalDependency
