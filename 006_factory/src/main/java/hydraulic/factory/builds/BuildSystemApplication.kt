package hydraulic.factory.builds

import com.github.ajalt.mordant.terminal.Terminal
import hydraulic.app.Application
import hydraulic.diskcache.DiskCache
import hydraulic.factory.tasks.BuildTask
import hydraulic.utils.error.UserError
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import picocli.CommandLine

/**
 * The base of a build tool's top-level command: where the build file and the caches are, and the `make` command that
 * builds a task by its CLI name, with its dependencies, through [BuildSystemScheduler].
 */
abstract class BuildSystemApplication : Application {
    /**
     * Null unless given on the command line; see buildFilePathOrDefault.
     */
    @CommandLine.Option(names = ["-f", "--config"], paramLabel = "FILE", description = ["The build file. Defaults to the one in the current directory."])
    var buildFilePath: Path? = null

    /** The name of the build file looked for in the current directory when none is given. */
    protected open val defaultBuildFileName: String get() = "build.conf"

    /**
     * A relative default, resolved against the working directory.
     */
    val buildFilePathOrDefault: Path
        get() = buildFilePath ?: Path.of(defaultBuildFileName)

    /**
     * Set by --untrusted.
     */
    @CommandLine.Option(names = ["--untrusted"], description = ["Don't run commands the build file includes, or the tasks it defines."])
    var untrustedBuildFile = false

    /** Where the disk cache of built tasks lives. */
    abstract val pathToCache: Path

    /** The tasks that can be built by name, besides those the [buildContext] knows of itself. */
    protected open fun getInvokableTasks(): Set<BuildTask> = emptySet()

    /** Looks tasks up by CLI name among [getInvokableTasks], with paths relative to the build file's directory. */
    open val buildContext: BuildContext by lazy {
        // Lazy, so pathToCache and the build file path are read only after picocli has filled in
        // the options.
        object : BuildContext {
            override val cache = DiskCache(pathToCache.resolve("tasks"))
            /**
             * Normalized so "." and ".." segments do not end up in the origin directory.
             */
            override val originDirectory: Path = buildFilePathOrDefault.toAbsolutePath().normalize().parent
            override fun taskByNameOrNull(name: String) = getInvokableTasks().firstOrNull { it.cliName == name }
        }
    }

    @CommandLine.Command(name = "make", description = ["Builds a task and puts its result in the output directory."])
    fun make(
        @CommandLine.Parameters(paramLabel = "TASK", description = ["The name of the task to build."]) taskName: String,
        @CommandLine.Option(names = ["-o", "--output-dir"], paramLabel = "DIR", description = ["Where the result goes. Defaults to ./output."]) outputDir: Path?,
        @CommandLine.Option(names = ["--overwrite"], paramLabel = "MODE", description = ["What to do if the output exists: \${COMPLETION-CANDIDATES}. Defaults to stop."]) overwrite: BuildSystemScheduler.OverwriteMode?,
        @CommandLine.Option(names = ["--parallelism"], paramLabel = "N", description = ["How many tasks may build at once. Defaults to the number of CPU cores."]) parallelism: Int?,
        @CommandLine.Option(names = ["--rerun"], paramLabel = "TASKS", split = ",", description = ["Build again rather than load from the cache: all, local (tasks that don't download), or tasks whose names start with this."]) rerun: List<String>?,
        @CommandLine.Option(names = ["--show-tree"], description = ["Print the tree of tasks the task depends on, and don't build."]) showTree: Boolean,
    ) {
        // Unknown task names are resolved here, before any option is applied.
        val scheduler = BuildSystemScheduler(buildContext.taskByName(taskName)).trackProgressWith(progressTracker)
        // An unset --parallelism means one task per available core.
        scheduler.parallelism = parallelism ?: Runtime.getRuntime().availableProcessors()
        scheduler.rerunTasks = rerun ?: emptyList()
        try {
            if (showTree) {
                // With --show-tree only the tree is printed, and nothing is built or copied.
                scheduler.drawDependencyTree().print(Terminal(), System.out)
                println()
                return
            }
            // A relative output directory is made absolute against the working directory here, so
            // later steps do not resolve it elsewhere.
            scheduler.executeAndGet((outputDir ?: Path.of("output")).toAbsolutePath(), overwrite ?: BuildSystemScheduler.OverwriteMode.STOP)
        } catch (e: ExecutionException) {
            // Unwraps a task's exception so the user sees its own message, such as a UserError,
            // rather than the wrapper.
            throw e.cause ?: e
        } catch (e: BuildSystemScheduler.TaskUnavailable) {
            // The reason a task is unavailable is already meant for the user.
            throw UserError(e.message, e)
        } catch (e: BuildSystemScheduler.OutputPathExists) {
            // Each overwrite failure names the modes that would get past it.
            throw UserError("${e.message} Use --overwrite=safe_replace or --overwrite=hard_replace to replace it.", e)
        } catch (e: BuildSystemScheduler.OutputPathWasChanged) {
            throw UserError("${e.message} Use --overwrite=hard_replace to replace it anyway.", e)
        }
    }
}
