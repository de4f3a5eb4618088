package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.config.models.JVMConfigWrapper
import hydraulic.conveyor.config.models.JVMConfigWrapper.Companion.asString
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.inputsFor
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.exists

/**
 * Lays out a JVM app inside a package being built: the processed JARs, the JVM from [jvmTask] and the native
 * launchers. Used by the tasks that package JVM apps, which depend on [getDependencies] when [getUnavailability] is
 * null.
 */
class JVMAppTaskHelper(
    private val appConfig: AppConfig,
    private val machine: Machine,
    private val jvmTask: JVMTask,
    private val processedJarsTask: ProcessedJarsTask,
) {
    /** Where the pieces go, relative to the directory passed to [build]. */
    data class Options(
        val launcherPath: Path,
        val resourcesPath: Path,
        val runtimePath: Path,
        val guiLauncher: JVMLauncher,
        val cliLaunchers: List<JVMLauncher>,
        /** The JVM's home inside [runtimePath]. */
        val pathToJavaHome: Path,
    )

    /** Why the app can't be packaged as a JVM app: it has no JVM inputs (a JDK) for [machine]; else null. */
    fun getUnavailability(): BuildTask.Unavailable? =
        if (inputsFor(appConfig.outerConfig.getConfig("app.jvm"), machine, appConfig.initialOrigin).isNullOrEmpty())
            BuildTask.Unavailable("Not a JVM app: app.jvm has no inputs (a JDK) for $machine.")
        else null

    fun getDependencies() = TaskDependencies(listOf(processedJarsTask, jvmTask))

    /** The home directory of the JVM to ship. */
    private val javaHome: Path get() = jvmTask.result.pathToGet

    /** The processed JARs. */
    private val jars: Path get() = processedJarsTask.pathToGet

    /** The app's JVM config over its processed JARs, which finds the main class if the config doesn't name one. */
    fun getEnhancedConfig(): JVMConfigWrapper = wrapper

    /**
     * Built once, on first use, so the launchers in build and getEnhancedConfig share one config.
     * The JVM's version falls back to the version Conveyor runs on when jvmTask reports none.
     */
    private val wrapper by lazy { JVMConfigWrapper(jars, jvmTask.result.version ?: Runtime.version(), emptyList(), appConfig.jvm) }

    // The JARs and the JVM are dependencies, so only the config needs describing here.
    val cacheKey: String get() = appConfig.jvm.run {
        "Options: ${getOptions(machine).joinToString()}\nSystem properties: $systemProperties\nFile encoding: $fileEncoding\n" +
            "Constant app arguments: ${constantAppArguments.joinToString()}\nUnwanted JDK files: ${unwantedJDKFiles.joinToString()}\n\n" +
            (listOf(gui) + cli.orEmpty()).joinToString("\n\n") { "Launcher ${it.exeName}:\n" + it.asString(machine) }
    }

    /** For a JVM app, fails when the JVM to ship is missing, so the package isn't made without one. */
    fun maybeVerifyWeHaveAJVM() {
        // Apps with no JDK inputs aren't JVM apps, so there's no JVM to check and this passes.
        if (getUnavailability() != null) return
        // A JVM home holds a lib directory, so its absence means jvmTask produced no usable JVM.
        UserError.verify(javaHome.resolve("lib").exists(), "No JVM to ship was found at $javaHome. Add a JDK to your inputs.")
    }

    /** Copies the JARs to [Options.resourcesPath], the JVM to [Options.pathToJavaHome] and writes the launchers. */
    fun build(dir: Path, options: Options, tracker: ProgressReport.Tracker) {
        Shell.at(dir).use { shell ->
            shell.trackProgressWith(tracker)
            val resources = shell.mkdir(options.resourcesPath)
            // Only files ending in .jar are copied; anything else in that directory stays behind.
            for (jar in shell.ls(jars).filter { it.fileName.toString().endsWith(".jar") })
                shell.cp(jar, resources)
            // The JVM lands at runtimePath/pathToJavaHome; mkdir creates the whole chain first.
            shell.cp(javaHome, shell.mkdir(options.runtimePath.resolve(options.pathToJavaHome)))
            val launchers = shell.mkdir(options.launcherPath)
            // The GUI launcher comes first, then each CLI one, and all are generated from the same
            // wrapper.
            for (launcher in listOf(options.guiLauncher) + options.cliLaunchers)
                launcher.generate(launchers, wrapper, isNativeImage = false)
        }
    }
}
