package hydraulic.factory.tasks

import hydraulic.shell.Shell

/** A task whose result is the value [supply] returns; a String result is printed instead of copied out. */
abstract class SupplierTask<T> : BuildTaskWithResult<T> {
    /**
     * Null until build has succeeded.
     */
    private var supplied: Result<T>? = null

    abstract fun supply(shell: Shell): T

    override fun build(shell: Shell) {
        // If supply throws, supplied stays null and result keeps refusing.
        supplied = Result.success(supply(shell))
    }

    /**
     * Reading the result before build throws IllegalStateException with the task's name.
     */
    override val result: T
        get() = checkNotNull(supplied) { "$taskDisplayName is being accessed before it's been built." }.getOrThrow()
}
