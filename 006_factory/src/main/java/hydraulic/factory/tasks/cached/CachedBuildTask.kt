/*
 * Loads a task's result through a disk cache: the entry is opened with a block that builds into
 * the entry directory, then loadFrom reads the result back from that directory. load chooses the
 * cache mode, opens the entry, sets the result and path through loadEntry, stores a summary hash
 * on the directory, and records the last two cache keys for getLastKeyDiff. Shells handed out
 * while shellWorkingDir is set are kept in shells and closed when load ends. A thread marker makes
 * a second thread's concurrent load fail.
 */
package hydraulic.factory.tasks.cached

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.IgnoreProgress

import hydraulic.diskcache.DiskCache
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

import java.nio.file.Files
import java.nio.file.Path
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicReference

import kotlin.io.path.readText
import kotlin.io.path.writeText

import org.tinylog.kotlin.Logger

abstract class CachedBuildTask<T>(
  buildContext: BuildContext,
  override val version: Int
) : BuildTaskWithResult<T>, Summarizable, ProgressReport.Trackable, Gettable, DiskCacheable<T> {
  private val cache = buildContext.cache

  /**
   * Set by loadEntry, so reading pathToGet before a load has reached that point throws.
   */
  private lateinit var _pathToGet: Path
  override val pathToGet: Path
    get() = _pathToGet

  abstract override val cacheKey: String

  protected open fun getProgressReportBase(): ProgressReport? {
    return ProgressReport.createIndeterminate(taskDisplayName)
  }

  protected open fun summarizeDependency(dependency: Summarizable): String {
    return dependency.summarize()
  }

  /**
   * Lets code outside subclasses reach the protected summarizeDependency hook.
   */
  internal fun internal_summarizeDependency(dependency: Summarizable): String {
    return summarizeDependency(dependency)
  }

  private var shellWorkingDir: Path? = null
  /**
   * Synchronized because shells may be added from more than one thread; the finally block in load
   * closes every one of them.
   */
  private val shells: MutableList<Shell> = Collections.synchronizedList(LinkedList())
  var progressTracker: ProgressReport.Tracker = IgnoreProgress
    private set

  override fun trackProgressWith(tracker: ProgressReport.Tracker): ProgressReport.Trackable {
    progressTracker = tracker
    return this
  }

  /**
   * Works only while shellWorkingDir is set: inside the build block, inside loadFrom, and during
   * the summary step of load.
   */
  protected fun shell(): Shell {
    val path = shellWorkingDir
      ?: throw IllegalStateException("A shell can only be obtained inside the generateTo method.")
    return Shell.at(path).also {
      it.trackProgressWith(progressTracker)
      shells.add(it)
    }
  }

  protected open fun getDesiredCacheMode(): CacheMode {
    return CacheMode.IMMUTABLE
  }

  /**
   * Forces a rerun only in RERUN mode; actualCacheMode is lateinit, so calling this before load
   * has set it throws.
   */
  protected fun cacheGet(cacheKey: String, block: (Path) -> Unit): DiskCache.OpenedEntry {
    return cache.get(cacheKey, actualCacheMode == CacheMode.RERUN, block)
  }

  protected fun cacheEdit(cacheKey: String, block: (Path) -> Unit): DiskCache.OpenedEntry {
    return cache.edit(cacheKey, actualCacheMode == CacheMode.RERUN, block)
  }

  private lateinit var actualCacheMode: CacheMode

  private var summaryHash: String? = null
  @Synchronized override fun summarize(): String {
    return summaryHash
      ?: throw IllegalStateException(javaClass.name + ".summarize() called before the task was built.")
  }

  private var hasRun = false
  /**
   * Readable only after a load has finished; before that, check(hasRun) throws.
   */
  var missedCache: Boolean = false
    get() {
      check(hasRun)
      return field
    }
    private set
  internal fun load(cacheKey: String, rerun: Boolean) {
    check(version >= 1)
    try {
      check(!hasRun)
      threadSafetyCheck()

      val desiredCacheMode = getDesiredCacheMode()
      // A rerun request overrides the subclass's preferred mode.
      actualCacheMode = if (rerun) CacheMode.RERUN else desiredCacheMode

      // Records whether the block ran during this call, so the retry below rebuilds at most once.
      var localCacheMiss = false

      val block: (Path) -> Unit = { path ->
        missedCache = true
        localCacheMiss = true
        shellWorkingDir = path
        build(shell())
      }
      val cacheEntry = Logger.debug(cacheKey).run {
          when (actualCacheMode) {
            CacheMode.MUTABLE -> cache.edit(cacheKey, false, block)
            CacheMode.IMMUTABLE -> cache.get(cacheKey, false, block)
            CacheMode.RERUN -> cache.get(cacheKey, true, block)
          }
      }
      // UserError always propagates. Any other failure propagates if the block already ran or the
      // mode is not IMMUTABLE. Otherwise the entry is closed and reopened with rerun set, so a
      // broken IMMUTABLE hit gets exactly one forced rebuild.
      val dir = try {
        loadEntry(cacheEntry)
      } catch (e: UserError) {
        throw e
      } catch (e: Exception) {
        if (localCacheMiss) throw e
        if (actualCacheMode != CacheMode.IMMUTABLE) throw e
        Logger.error(e) {
          "Serious issue retrieving entry from cache, retrying with a forced rerun."
        }
        cacheEntry.close()
        loadEntry(cache.get(cacheKey, true, block))
      }

      val shell = shell()
      // The hash is computed only when the attribute is absent and is then stored, so later loads
      // of the same directory reuse it.
      val summary = shell.xattr(dir, "summary") ?: run {
        val newHash = shell.hash(dir, "fingerprint")
        shell.xattr(dir, "summary", newHash)
        newHash
      }
      synchronized(shell) { summaryHash = summary }

      // Shifts the key history by one. After loads with keys A and then B, previous-key.md holds A
      // and last-key.md holds B.
      cache.edit(getLastKeyInfoCacheKey(), false) { tempDir ->
        val lastKeyFile = shell.div(tempDir, "last-key.md")
        val previousKeyFile = shell.div(tempDir, "previous-key.md")
        if (Files.exists(lastKeyFile)) previousKeyFile.writeText(lastKeyFile.readText())
        lastKeyFile.writeText(cacheKey)
      }.close()

      // Cleared so that any later shell() call fails until the next load.
      shellWorkingDir = null
      hasRun = true
    } finally {
      // Every shell handed out during load is closed here, even when loading throws, and the
      // thread marker is cleared so a later load is not reported as concurrent. A thread refused
      // as concurrent holds no marker and leaves the running load's shells alone.
      if (loadedBy.get() == Thread.currentThread()) {
        synchronized(shells) {
          shells.forEach { it.close() }
        }
        loadedBy.set(null)
      }
    }
  }

  private fun getLastKeyInfoCacheKey() = "Last key info for task $taskDisplayName [$cliName]"

  /**
   * Returns a message instead of a diff when fewer than two keys were recorded or the two keys are
   * equal.
   */
  internal fun getLastKeyDiff(): String {
    return cache.get(getLastKeyInfoCacheKey()) { }.use { entry ->
      val lastKeyFile = entry.directory.resolve("last-key.md")
      if (!Files.exists(lastKeyFile)) return@use "No key info was found."
      val previousKeyFile = entry.directory.resolve("previous-key.md")
      if (!Files.exists(previousKeyFile)) return@use "Last key found, but none before that."

      Shell.at(entry.directory).use { shell ->
        shell.diffStrings(previousKeyFile.readText(), lastKeyFile.readText()).ifBlank {
          "Keys were identical. Was the previous cached value GCed?"
        }
      }
    }
  }

  /**
   * Holds the thread running load; only the finally block in load clears it.
   */
  private val loadedBy = AtomicReference<Thread?>(null)
  private fun threadSafetyCheck() {
    val curr = Thread.currentThread()
    if (!loadedBy.compareAndSet(null, curr)) {
      throw IllegalStateException("Task loaded by more than one thread: current=$curr, prev=${loadedBy.get()}")
    }
  }

  /**
   * Null until loadEntry runs, so a null from loadFrom also makes result throw.
   */
  private var _result: T? = null
  override val result: T
    get() = _result
      ?: throw IllegalStateException(javaClass.simpleName + " is being accessed before it's been built.")

  /**
   * IMMUTABLE and RERUN open the entry with get, RERUN also forcing the rerun flag; MUTABLE opens
   * it with edit.
   */
  enum class CacheMode {
    IMMUTABLE,
    RERUN,
    MUTABLE
  }

  companion object {
    /**
     * Sets shellWorkingDir before calling loadFrom, so loadFrom may call shell().
     */
    private fun <T> CachedBuildTask<T>.loadEntry(entry: DiskCache.OpenedEntry): Path {
      return entry.directory.also { dir ->
        shellWorkingDir = dir
        _result = loadFrom(dir)
        _pathToGet = dir
      }
    }
  }

}
