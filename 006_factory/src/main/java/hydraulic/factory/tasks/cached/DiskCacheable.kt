package hydraulic.factory.tasks.cached

import java.nio.file.Path

/** A task whose output is kept in the disk cache under a key built from [cacheKey], [version] and its dependencies. */
interface DiskCacheable<T> {
    /**
     * Together with version and the dependencies, this makes up the disk cache key.
     */
    val cacheKey: String
    /**
     * Changing it gives a new key, so entries written under the old version are not reused.
     */
    val version: Int

    /** Turns a cache entry (freshly built or found) into the task's result. */
    fun loadFrom(cacheEntry: Path): T

    /** Whether building fetches from the network; `rerunTasks = local` reruns only tasks that don't. */
    val downloadsFromNetwork: Boolean get() = false
}
