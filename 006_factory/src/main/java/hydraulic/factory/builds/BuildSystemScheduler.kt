/*
 * Schedules and runs a build task together with the graph of tasks it depends on. At construction
 * the graph is wrapped in BuildNode holders, and copyUnavailability fills in each one's
 * unavailability once. execute then repeatedly asks findReadyTasks for available tasks whose
 * dependencies have results or are unavailable, and runs them either serially or on a fixed thread
 * pool, recording results by task identity. Cached tasks are loaded under a text key built from
 * their name, version and dependency summaries. executeAndGet wraps execute with an overwrite
 * guard on the output directory, then copies the produced path there and marks it.
 */
package hydraulic.factory.builds

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.api.ProgressReport.Trackable
import dev.hydraulic.progress.api.ProgressReport.Tracker
import dev.hydraulic.progress.utils.IgnoreProgress
import dev.hydraulic.progress.utils.ThreeLevelProgressEmitter

import hydraulic.app.printables.GrabConsoleToken
import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.ReleaseConsoleToken
import hydraulic.factory.builds.TaskGraph.Node
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.factory.tasks.Gettable
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.factory.tasks.impl.BuildTaskInternalData
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.Shell
import hydraulic.utils.concurrency.Threading
import hydraulic.utils.error.UserError

import java.nio.file.Path
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap
import java.util.LinkedList
import java.util.ResourceBundle
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries

import org.tinylog.Level
import org.tinylog.Supplier
import org.tinylog.kotlin.Logger

/**
 * Runs a task together with its dependencies, either serially on the caller's thread or on a pool of worker threads.
 */

class BuildSystemScheduler(
    val taskToBuild: BuildTask,
    internal val translations: ResourceBundle? = null,
    private val shutdownTimeout: Duration = Duration.ofSeconds(5)
): Trackable {
    /**
     * Cached tasks whose load reported a miss; reading this before execute has been called fails
     * the check with IllegalStateException.
     */
    val cacheMisses: Set<CachedBuildTask<*>>
        get() {
            check(executed)
            return _cacheMisses
        }

    /**
     * Reified convenience overload that passes T's class to the Class-based query below.
     */
    inline fun <reified T: BuildTask> queryTasksOfType() : GraphQueryResult<T> {
        return queryTasksOfType(T::class.java)
    }

    /**
     * Unavailability is computed first so queries made before execute still report it; the
     * identity map keeps one entry per task instance.
     */
    fun <T : BuildTask> queryTasksOfType(type: Class<out T>): GraphQueryResult<T> {
        copyUnavailability()

        val taskResults = IdentityHashMap<T, GraphQueryResult.TaskResult<T>>()

        taskGraph.forEach { node ->
            val task: BuildTask = node.content.task
            if (type.isInstance(task)) {
                @Suppress("UNCHECKED_CAST")
                taskResults[task as T] = GraphQueryResult.TaskResult(task, node.content.unavailability)
            }
        }

        return GraphQueryResult(taskResults.values.toSet())

    }

    /**
     * The tree is built from this scheduler's own graph, so it shows the unavailability already
     * recorded on each node.
     */
    @Throws(TaskUnavailable::class)
    fun drawDependencyTree(): PrettyPrintable {
        return DependencyTree(this)
    }

    /**
     * The tracker is only read when execute builds the progress emitter, so it must be set before
     * execute; returns this for chaining.
     */
    override fun trackProgressWith(tracker: Tracker): BuildSystemScheduler {
        this.progress = tracker
        return this
    }

    /**
     * Runs at most once per instance; the return value is whatever was stored for the root task,
     * which is null unless the root is a BuildTaskWithResult.
     */
    fun execute(outputDirectory: Path = Path.of(".")): Any? {
        check(!executed)
        // The flag is set before any work, so a run that throws cannot be retried on the same
        // instance.
        executed = true

        this.outputDirectory = outputDirectory

        try {
            copyUnavailability()

            // An unavailable root fails before any task runs or any progress is reported.
            if (taskGraph.content.unavailability != null)
                throw TaskUnavailable(taskGraph.content.task, taskGraph.content.unavailability!!.reason)

            // The progress total excludes unavailable tasks, which are never run: for example, 10
            // tasks with 2 unavailable report a total of 8.
            val (taskCount, numUnavailable) = DependencyTree(this).size
            val remainingTasks = taskCount - numUnavailable

            // Parallelism sets the number of per-thread progress slots; executeTask starts work in
            // slot 0 when serial, or in the worker's index when parallel.
            overallBuildTracker = ThreeLevelProgressEmitter(
                progress,
                ProgressReport.create("Building", remainingTasks.toLong()),
                parallelism,
            )

            overallBuildTracker.use {
                Logger.debug { "Dependency tree:\n${drawDependencyTree()}" }
                if (parallelism == 1)
                    serialScheduler()
                else
                    parallelScheduler()
            }
            // The root ends up in tasksToResults only if the loop ran it, so this check fails if
            // the scheduler stopped without finishing the root.
            check(taskGraph.content.task in tasksToResults)
            return tasksToResults[taskGraph.content.task]
        } finally {
            // The emitter is lateinit, and an early failure such as an unavailable root leaves it
            // unset, so it is tested before use.
            if (this::overallBuildTracker.isInitialized) {
                Logger.debug { "Ran ${overallBuildTracker.completedTasks} tasks." }
            }
            // shutdown lets the pool's threads exit; after a parallel failure, shutdownNow has
            // already been called on it.
            threadPool.shutdown()
        }
    }

    /**
     * Consulted by executeAndGet only when the output directory exists and is not empty.
     */
    enum class OverwriteMode {
        /** Stop if the output path already exists. */
        STOP,
        /** Stop if the output directory exists and was not written by Factory or was changed. */
        SAFE_REPLACE,
        /** Always overwrite output file/directory without question. */
        HARD_REPLACE
    }

    class OutputPathExists(val out: Path)
        : RuntimeException("The output file/directory ${out.fileName} already exists and would be overwritten.")

    class OutputPathWasChanged(val out: Path)
        : RuntimeException("The output file/directory ${out.fileName} has been changed and would be overwritten.")

    /**
     * Wraps any exception from the mark check other than a missing mark or a detected change.
     */
    class CouldNotProbeOutputPath(dir: Path, cause: Throwable)
        : RuntimeException("Could not probe $dir to determine if it's safe to replace, maybe it's on a network or virtual file system?", cause)

    /**
     * The overwrite guard runs before the build, so a STOP refusal costs no build work. A String
     * result is printed instead of copied, a null result leaves the output untouched, and
     * otherwise one path is copied into out.
     */
    @Throws(OutputPathExists::class)
    fun executeAndGet(out: Path, overwriteMode: OverwriteMode = OverwriteMode.STOP, getTracker: ProgressReport.Tracker? = null) {
        Shell.at(out).use { sh ->
            val replaceExisting = if (sh.dir().exists() && sh.dir().listDirectoryEntries().isNotEmpty()) {
                when (overwriteMode) {
                    OverwriteMode.STOP ->
                        throw OutputPathExists(sh.dir())
                    OverwriteMode.HARD_REPLACE ->
                        true
                    OverwriteMode.SAFE_REPLACE ->
                        try {
                            // Compares the directory with the "factory-output" mark written at the
                            // end of an earlier run; replacement is allowed only when nothing
                            // changed.
                            if (!sh.modifiedSinceMark(sh.dir(), "factory-output", false)) true
                            else throw OutputPathWasChanged(sh.dir())
                        } catch (e: Shell.NoSuchMarkException) {
                            // Marker was removed, don't overwrite. The user needs to clean up first.
                            throw OutputPathExists(sh.dir())
                        } catch (e: OutputPathWasChanged) {
                            // Rethrown as is, so the generic catch below does not rewrap it as
                            // CouldNotProbeOutputPath.
                            throw e
                        } catch (e: Exception) {
                            throw CouldNotProbeOutputPath(sh.dir(), e)
                        }
                }
            } else {
                false
            }
            // The output directory also becomes the working directory for the shells used by
            // non-cached tasks.
            val result = execute(sh.dir())
            when (result) {
                is String -> {
                    println(result)
                    return
                }
                else -> {
                    val pathToGet = when {
                        // The build target's own path takes precedence, even when the result is
                        // itself a Path or a Gettable.
                        taskToBuild is Gettable -> {
                            taskToBuild.pathToGet
                        }
                        result is Gettable -> {
                            result.pathToGet
                        }
                        result is Path -> {
                            result
                        }
                        result == null -> {
                            return
                        }
                        else -> {
                            // Reached for any non-null result that is neither a Path nor a
                            // Gettable, when the target itself is not a Gettable.
                            error("Task ${taskToBuild.taskDisplayName} returned ${result.javaClass} but this should have been handled already.")
                        }
                    }
                    // These tracker and logging settings apply to the remove, create and copy
                    // steps below.
                    sh.trackProgressWith(getTracker ?: IgnoreProgress)
                    sh.setLoggingLevel(Level.OFF)

                    // Old contents are deleted only when the guard above approved replacement.
                    if (replaceExisting)
                        sh.rm(sh.dir())
                    sh.mkdir(sh.dir())
                    sh.cp(pathToGet, sh.dir())

                    // Marking records the output tree so a later SAFE_REPLACE can detect changes.
                    val markStart = System.nanoTime()
                    try {
                        @Suppress("TooGenericExceptionCaught")
                        try {
                            // A failure to mark is logged rather than thrown, so the copied output
                            // stays in place even when no mark is recorded.
                            sh.mark(sh.dir(), "factory-output", Shell.MarkType.METADATA)
                        } catch (e: Exception) {
                            Logger.error(e, "Could not mark output directory with an extended attribute; VM file system?")
                        }
                    } finally {
                        // Integer division truncates nanoseconds to whole milliseconds: for
                        // example, 2,500,000 ns logs as 2 msec.
                        val elapsedMsec = (System.nanoTime() - markStart) / 1000000
                        org.tinylog.Logger.trace(Supplier { "Hashing output tree for replacement safety [finished, took $elapsedMsec msec]" })
                    }
                }
            }
        }
    }

    /**
     * Matched in executeTask: "all" forces every cached task, "local" forces those that do not
     * download from the network, and any other entry is lowercased and matched as a prefix of
     * cliName.
     */
    var rerunTasks = listOf<String>()

    private var executed = false
    /**
     * The graph is built eagerly at construction, and each node carries no unavailability until
     * copyUnavailability runs.
     */
    internal val taskGraph: Node<BuildNode> =
        TaskGraph(taskToBuild).root.map {n,_ -> BuildNode(n.content) }
    /**
     * Guards copyUnavailability so that it computes values only once per scheduler.
     */
    private var checkedForUnavailability = false

    /**
     * Unavailability is mutable so that it can be filled in after the graph has been mapped.
     */
    internal class BuildNode(val task: BuildTask, var unavailability: BuildTask.Unavailable? = null)

    /**
     * A key present with a null value still counts as done, and it is only written from the
     * scheduling thread.
     */
    private val tasksToResults = IdentityHashMap<BuildTask, Any?>()
    internal lateinit var overallBuildTracker: ThreeLevelProgressEmitter
    private var progress: Tracker = IgnoreProgress

    private lateinit var outputDirectory: Path
    /**
     * Synchronized because worker threads add misses at the same time.
     */
    private val _cacheMisses = Collections.synchronizedSet(mutableSetOf<CachedBuildTask<*>>())

    /** Number of threads used to build. Defaults to 1 which actually means no worker threads, just the caller's thread.
     */
    var parallelism = 1
        set(value) {check(value >= 1); field = value }

    /**
     * Gives each pool thread a distinct index starting at 0, which becomes its progress slot.
     */
    private val threadCounter = AtomicInteger(0)

    /**
     * Lazy, so a serial run never starts worker threads while building.
     */
    private val threadPool by lazy {
        Executors.newFixedThreadPool(parallelism) { runnable ->
            WorkerThread(threadCounter.getAndIncrement(), runnable)
        }
    }

    /**
     * Keyed by cache key, so each key is force-rerun at most once across threads; put atomically
     * returns the previous value.
     */
    private val alreadyRerun = ConcurrentHashMap<String, Boolean>()

    /**
     * Repeat calls do nothing, so unavailability is fixed the first time it is needed.
     */
    internal fun copyUnavailability() {
        if (checkedForUnavailability)
            return

        taskGraph.forEach { node ->
            node.content.unavailability = BuildTaskInternalData.calculatedUnavailability(node.content.task)
        }

        checkedForUnavailability = true
    }

    /** Simple scheduler that runs tasks serially */
    private fun serialScheduler() {
        while (true) {
            val readyTasks = findReadyTasks()
            if (readyTasks.isEmpty())
                break

            Logger.debug { "Serial scheduler: ready tasks are:\n${readyTasks.bulletedList {it.content.task.taskDisplayName}}"}

            readyTasks.forEach { node ->
                val task = node.content.task

                // Holds because findReadyTasks never returns unavailable nodes.
                check(node.content.unavailability == null)

                val nodeCacheKey = if (task is CachedBuildTask<*>)
                    formatCacheKey(task, node) else null

                // Always uses progress slot 0, since the caller's thread is the only one working.
                tasksToResults[task] = executeTask(task, listOf(task), 0, nodeCacheKey)
            }
        }
    }

    private val buildWorkerThreadNamePrefix = "Build worker: "

    /** Scheduler that runs tasks in parallel on the worker thread pool.
     *
     */
    private fun parallelScheduler() {
        // futuresToResults holds the tasks in flight; enqueuedCacheTasks holds the cache keys of
        // in-flight cached tasks.
        val futuresToResults = IdentityHashMap<BuildTask, CompletableFuture<Pair<BuildTask, Any?>>>()
        val enqueuedCacheTasks = LinkedList<Pair<String, BuildTask>>()

        try {
            while (true) {
                val readyTasks = findReadyTasks()
                if (readyTasks.isEmpty())
                    break

                // Tasks already submitted are skipped, because findReadyTasks keeps returning them
                // until their result is recorded.
                readyTasks
                    .filter { node -> node.content.task !in futuresToResults }
                    .forEach { node ->
                        // submit all ready tasks to threadPool
                        val task = node.content.task

                        val nodeCacheKey = if (task is CachedBuildTask<*>)
                            formatCacheKey(task, node)
                        else
                            null

                        if (nodeCacheKey != null) {
                            // A second node with an identical key is held back; once the first
                            // completes and releases the key, it becomes eligible to submit again.
                            if (enqueuedCacheTasks.any { it.first == nodeCacheKey }) {
                                // don't enqueue this - already being built
                                return@forEach
                            }
                            enqueuedCacheTasks.add(Pair(nodeCacheKey, task))
                        }

                        // An exception thrown by the task completes this future exceptionally
                        // instead of escaping on the worker.
                        futuresToResults[task] = CompletableFuture.supplyAsync({
                            // The cast holds because the pool's thread factory only creates
                            // WorkerThread instances.
                            val workerId = (Thread.currentThread() as WorkerThread).index
                            check(workerId in 0..<parallelism)
                            val result = executeTask(task, listOf(task), workerId, nodeCacheKey)
                            Pair(task, result)
                        }, threadPool)
                    }

                // Blocks until any in-flight task finishes; a failed task makes get throw, which
                // leads to the catch below. One completion is handled per loop pass before looking
                // for new ready tasks.
                @Suppress("UNCHECKED_CAST")
                val firstCompletedTask =
                    CompletableFuture.anyOf(*(futuresToResults.values.toTypedArray()))
                        .get() as Pair<BuildTask, Any?>

                val completedTask: BuildTask = firstCompletedTask.first
                val completedTaskResult: Any? = firstCompletedTask.second

                tasksToResults[completedTask] = completedTaskResult
                futuresToResults.remove(completedTask)
                // Frees the completed task's cache key so that a held-back duplicate can be
                // submitted.
                val enqueuedCacheTaskToRemove = enqueuedCacheTasks
                    .iterator()
                    .asSequence()
                    .find { it.second == completedTask }
                if (enqueuedCacheTaskToRemove != null) {
                    enqueuedCacheTasks.remove(enqueuedCacheTaskToRemove)
                }
            }
        } catch (ex: Exception) {
            // shutdownNow interrupts running workers, and the wait is bounded by shutdownTimeout
            // truncated to whole seconds: for example, 1500 ms waits 1 second.
            Logger.debug {"Build failed. Interrupting tasks and waiting for termination before halting." }
            threadPool.shutdownNow()
            val shutdownTimeoutSec = shutdownTimeout.toSeconds()
            if (!threadPool.awaitTermination(shutdownTimeoutSec, TimeUnit.SECONDS)) {
                @Suppress("UNCHECKED_CAST")
                val tasksStillRunning = futuresToResults.entries.filter { !it.value.isDone }
                val tasksStillRunningListText = tasksStillRunning.bulletedList { it.key.taskDisplayName }
                // Only threads currently inside a task carry the prefix, because
                // executeWithNamedThreadAndLogging adds it just for the task's duration.
                val factoryThreadNamesToStacks = Thread.getAllStackTraces()
                    .toList()
                    .filter { it.first.name.startsWith(buildWorkerThreadNamePrefix) }
                val threadsText = factoryThreadNamesToStacks.joinToLines { (thread, stacktrace) ->
                    "# ${thread.name}\n\n" +
                        stacktrace.toList().joinToLines { "\tat $it" } + "\n"
                }
                Logger.warn(
                    "Build tasks did not shut down cleanly within $shutdownTimeoutSec seconds.\n" +
                        "$tasksStillRunningListText\n\n" +
                    threadsText
                )
            }
            // The original exception propagates after cleanup, whether or not the pool stopped in
            // time.
            throw ex
        }
    }

    /**
     * Renames the current thread to the prefix plus the task name and runs the body in a logging
     * scope of that name; the finally block restores the old name so a pooled thread keeps no
     * stale label.
     */
    private inline fun <T> executeWithNamedThreadAndLogging(name: String, crossinline body: () -> T): T {
        val thread = Thread.currentThread()

        val oldThreadName = thread.name
        thread.name = "${buildWorkerThreadNamePrefix}$name"
        try {
            return Threading.runWithLoggingScope(name, Callable { body() })
        } finally {
            thread.name = oldThreadName
        }
    }

    /**
     * index is the zero-based progress slot; the thread's own name counts from 1.
     */
    private class WorkerThread(val index: Int, val runnable: Runnable) : Thread("Build task worker ${index + 1}") {
        override fun run() {
            return runnable.run()
        }
    }

    /**
     * Opens a progress slot for the task, then either loads a cached task or builds a plain one in
     * a shell. It returns the task's result only for BuildTaskWithResult. A UserError keeps its
     * type with a prefixed message, and any other exception is wrapped in TaskFailure.
     */
    private fun executeTask(task: BuildTask,
                            taskPath: List<BuildTask>,
                            threadIdx: Int,
                            cacheKey: String?): Any? {

        return executeWithNamedThreadAndLogging(task.taskDisplayName) {
            val pathString = taskPathToString(taskPath)

            val tracker = overallBuildTracker.startTask(threadIdx, task.taskDisplayName)

            if (task is Trackable) {
                task.trackProgressWith(tracker)
            }

            // The grab token is printed here and the release token in finally, so the pair stays
            // balanced even when the task throws.
            if (task.usesConsole) {
                print(GrabConsoleToken)
            }

            try {
                when (task) {
                    is CachedBuildTask<*> -> {
                        checkNotNull(cacheKey)
                        // && binds tighter than ||; for example, the entry "Sign" becomes "sign"
                        // and forces a task whose cliName is "signing".
                        var forceRerun = rerunTasks.any {
                            req -> req == "all" || req == "local" && !task.downloadsFromNetwork ||
                                task.cliName.startsWith(req.lowercase())
                        }


                        // If another task with the same key was already forced, this one loads
                        // normally.
                        if (forceRerun && alreadyRerun.put(cacheKey, true) != null) {
                            // don't rerun same task twice
                            forceRerun = false
                        }
                        task.load(cacheKey, forceRerun)
                        if (task.missedCache) {
                            _cacheMisses.add(task)
                        }
                    }
                    else -> {
                        // Non-cached tasks build in a shell rooted at the output directory, which
                        // is created first if needed.
                        Shell.at(outputDirectory).use { shell ->
                            shell.mkdir(outputDirectory)
                            shell.trackProgressWith(tracker)

                            Logger.info { "Executing $pathString" }

                            task.build(shell)
                        }
                    }
                }
                return@executeWithNamedThreadAndLogging if (task is BuildTaskWithResult<*>) {
                    task.result
                } else {
                    null
                }
            } catch (e: UserError) {
                // Keeps the UserError type so that callers still see a user-facing error, only
                // with the task named.
                e.message = "Task failed: ${task.taskDisplayName}: ${e.message}"
                throw e
            } catch (e: Exception) {
                throw TaskFailure(task, e)
            } finally {
                if (task.usesConsole) {
                    print(ReleaseConsoleToken)
                }
                @Suppress("BlockingMethodInNonBlockingContext")
                tracker.close()

                Logger.debug { "Done: $pathString" }
            }
        }
    }

    /**
     * Callers pass one-element paths, so this currently yields just the task's display name.
     */
    private fun taskPathToString(taskPath: List<BuildTask>): String {
        return taskPath.joinToString(" ➤ ") { it.taskDisplayName }
    }

    /**
     * Message names both the display name and cliName; the original exception is kept as the
     * cause.
     */
    class TaskFailure(failedTask: BuildTask, cause: Throwable): Exception("Task failed: ${failedTask.taskDisplayName} (${failedTask.cliName})", cause)

    /**
     * Generates a deterministic, human-readable key for use in k/v cache.
     */
    private fun formatCacheKey(task: CachedBuildTask<*>, node: Node<BuildNode>): String {
        /**
         * Every dependency must be Summarizable or an IllegalStateException is thrown; an
         * unavailable dependency contributes its reason, so the key changes when availability
         * changes.
         */
        val summarizedDeps =
        node.dependencies.map{
            val depTask = it.content.task

            if (depTask !is Summarizable)
                throw IllegalStateException("Task ${depTask.javaClass.name} doesn't implement the Summarizable interface. You can't depend on this from a caching task as Factory can't tell when it has changed.")

            val unavailable = it.content.unavailability
            if (unavailable != null) {
                depTask.cliName to "Task unavailable: ${unavailable.reason}"
            } else {
                depTask.cliName to task.internal_summarizeDependency(depTask)
            }
        }

        val summarizedDepsMarkdown = if (summarizedDeps.isEmpty()) {
            emptyList()
        } else {
            // Single-line summaries are listed together as "name: summary"; multi-line ones each
            // get their own "### name" heading followed by the summary.
            val (longForms, shortForms) = summarizedDeps.partition { (_, summary) -> summary.contains('\n') }
            fun List<Pair<String, String>>.joinStrings(): String =
                joinToLines("* ") { (depName, depSummary) ->
                    "$depName: $depSummary"
                }
            fun longToMarkdown(longFormDeps: List<Pair<String, String>>): List<List<String>> {
                return longFormDeps.map { (name, summary) ->
                    listOf("### $name", summary)
                }
            }
            listOf(
                "## Dependencies",
                shortForms.joinStrings()
            ) + longForms
                .let(::longToMarkdown)
                .flatten()
        }

        /**
         * The header is "# name" plus optional version tags: for example, "Compile" at version 3
         * with injected "x" gives "# Compile v3 x", and version 1 with nothing injected trims to
         * "# Compile".
         */
        val keys = listOf(
            ArrayList<String>(2).apply {
                if (task.version > 1)
                    add("v${task.version}")
                getInjectedTaskVersion(task)?.let {
                    add(it)
                }
            }
            .joinToString(" ")
            .let { version -> "# ${task.taskDisplayName} $version".trim() },
            task.cacheKey) + summarizedDepsMarkdown

        /**
         * Empty parts, such as an empty task cache key, are dropped so they add no blank sections.
         */
        val nonEmptyKeys = keys.filter { it.isNotEmpty() }

        /**
         * Parts joined with blank lines can create triple newlines when a part ends in one; each
         * occurrence is collapsed to a single blank line.
         */
        return nonEmptyKeys.joinToString("\n\n")
            .replace("\n\n\n", "\n\n")
    }

    /**
     * Looks up a system property for the class name, then each enclosing package: for example,
     * a.b.C checks a.b.C, then a.b, then a, and returns null once the name is blank.
     */
    private fun getInjectedTaskVersion(task: CachedBuildTask<*>): String? {

        // canonicalName is null for local and anonymous classes, so the binary name is used
        // instead.
        var canonicalName = task.javaClass.canonicalName ?: task.javaClass.name

        while (true) {
            if (canonicalName.isBlank())
                return null
            val injectedVersion = System.getProperty("hydraulic.factory.injectedVersion.$canonicalName")
            if (injectedVersion != null) {
                Logger.info("Injecting task version for $canonicalName: $injectedVersion")
                return injectedVersion
            }

            canonicalName = canonicalName.substringBeforeLast('.',"")
        }
    }

    /** Returns the available tasks that haven't run yet and whose dependencies are all done or unavailable.
     */
    private fun findReadyTasks(): List<Node<BuildNode>> {
        // visited stops a task that is shared by several parents from being listed twice.
        val visited = HashSet<BuildTask>()
        val list = LinkedList<Node<BuildNode>>()

        fun findReadyTasksInner(taskNode: Node<BuildNode>) {
            val isAvailable = taskNode.content.unavailability == null
            val depsDone =
                if (!isAvailable) {
                    true
                } else {
                    taskNode.dependencies.forEach(::findReadyTasksInner)
                    // A task becomes ready when each dependency has a result or is unavailable, so
                    // an unavailable dependency does not block it.
                    taskNode.dependencies.all { depNode ->
                        depNode.content.task in tasksToResults ||
                            depNode.content.unavailability != null
                    }
                }

            val isDone = taskNode.content.task in tasksToResults

            if (isAvailable && depsDone && !isDone && taskNode.content.task !in visited) {
                list += taskNode
                visited += taskNode.content.task
            }
        }

        findReadyTasksInner(taskGraph)

        return list.toList()
    }

    /**
     * Thrown by execute when the root task is unavailable, carrying the reason recorded for it.
     */
    class TaskUnavailable(val task: BuildTask, reason: String) : RuntimeException("Requested task '${task.cliName}' is unavailable: $reason")

    /**
     * Result of queryTasksOfType, pairing each matching task with its recorded unavailability,
     * which is null when the task is available.
     */
    class GraphQueryResult<T: BuildTask>(val results: Set<TaskResult<T>>) {
        class TaskResult<T : BuildTask>(val task: T, val availability: BuildTask.Unavailable?) {

            // Hashcode and equals need to work with the task directly - we use identity hashmaps internally.
            override fun equals(other: Any?): Boolean = task == other
            /**
             * Hashing delegates to the task, so entries hash like the tasks they wrap.
             */
            override fun hashCode(): Int = task.hashCode()
            override fun toString(): String = task.toString()
        }
    }
}
