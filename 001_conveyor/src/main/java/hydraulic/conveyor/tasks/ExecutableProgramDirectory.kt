package hydraulic.conveyor.tasks

import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import java.nio.file.Path

/** A program laid out in a directory, [root], started through [entryPoint]. */
class ExecutableProgramDirectory<E : ExecutableProgramDirectory.EntryPoint>(val root: Path, val entryPoint: E) : Gettable {
    /** The file that starts the program. */
    open class EntryPoint(val path: Path)

    /**
     * Getting the program takes the whole directory, not only the entry point.
     */
    override val pathToGet: Path get() = root
}

/** A cached task that builds a program directory; subclasses say where its root and entry point are. */
abstract class ExecutableProgramDirectoryTask<E : ExecutableProgramDirectory.EntryPoint>(build: BuildContext, version: Int) :
    CachedBuildTask<ExecutableProgramDirectory<E>>(build, version) {

    /**
     * This is where the program's root lies within a cache entry.
     */
    abstract fun getRootFromCacheEntry(cacheEntry: Path): Path

    abstract fun getEntryPointFromRoot(root: Path): Path

    /** The entry point of type [E] for [path]; the plain [ExecutableProgramDirectory.EntryPoint] unless overridden. */
    @Suppress("UNCHECKED_CAST")
    protected open fun entryPoint(path: Path): E = ExecutableProgramDirectory.EntryPoint(path) as E

    /**
     * The entry point is found from the root, not from the cache entry, so it resolves inside
     * whatever root the subclass returns.
     */
    override fun loadFrom(cacheEntry: Path): ExecutableProgramDirectory<E> =
        getRootFromCacheEntry(cacheEntry).let { ExecutableProgramDirectory(it, entryPoint(getEntryPointFromRoot(it))) }
}
