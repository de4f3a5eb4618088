package hydraulic.factory.tasks

/** A task that produces a value, readable once it has been built. */
interface BuildTaskWithResult<out T> : BuildTask {
    /**
     * Only meaningful once build has run.
     */
    val result: T
}
