package hydraulic.factory.tasks.cached

import hydraulic.factory.builds.BuildContext
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries

/** A cached task whose result is the file tree it builds in its cache entry. */
abstract class CachedTreeTask(buildContext: BuildContext, version: Int = 1) :
    CachedBuildTask<Path>(buildContext, version), SummarizablePathTask {

    /**
     * The entry directory itself is the result.
     */
    override fun loadFrom(cacheEntry: Path): Path = cacheEntry

    /**
     * Caches one file under [key] and [fileName] while building: on a miss [block] puts the file into the directory
     * it is given and null is returned; on a hit the cached file is returned.
     */
    fun withCache(key: String, fileName: String, block: (Path) -> Any?): Path? {
        // Set only when the cache runs the block, which tells a miss from a hit.
        var missed = false
        // The key and the file name are joined with a newline. On a hit the entry must hold
        // exactly one file, or single() throws.
        return cacheGet("$key\n$fileName") { missed = true; block(it) }.use { entry ->
            if (missed) null else entry.directory.listDirectoryEntries().single()
        }
    }
}
