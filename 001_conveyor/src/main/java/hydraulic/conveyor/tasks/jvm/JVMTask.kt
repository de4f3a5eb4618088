/*
 * Produces the JVM shipped with the app, choosing between running jlink and reusing the JDK from
 * the inputs according to whether that JDK reports modules for linking. When linking, the task
 * computes module names from config entries, built-in defaults and jdeps detection. It then builds
 * a module path and hands both, through an inner request object, to LinkJVMComponent, which does
 * the build and cache loading. Output path, cache key, version and loading all branch on the same
 * useJLink check, so they stay consistent with each other.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import hydraulic.config.ConfigReaders
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import hydraulic.utils.concurrency.safeParallelStream
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.div
import org.tinylog.kotlin.Logger

/** Produces the JVM shipped with the app, either by running jlink or by reusing the JDK from the inputs. */
@MachineScope
class JVMTask(
    context: ConveyorBuildContext,
    appConfig: AppConfig,
    private val linkerJDK: LinkerJDKTask,
    private val jdkInputs: JDKInputsTask,
    machine: Machine,
    private val processedJarsTask: ProcessedJarsTask
) : CachedBuildTask<JDK>(context, 9) {

    /**
     * Lazy, so the component is only created when linking is actually used; the lambda supplies a
     * request whose getters read this task's state when called.
     */
    private val linkJVMComponent: LinkJVMComponent by lazy {
        LinkJVMComponent(
            appConfig,
            linkerJDK,
            machine,
            "distribution JVM"
        ) { JVMTaskLinkRequest() }
    }

    /**
     * Throws a UserError when the inputs detected no JDK; since useJLink reads this too, nearly
     * every member fails that way in that case.
     */
    val jdk: JDK get() = UserError.verifyNotNull(jdkInputs.detectedJDK, "No JDK was imported, so cannot link.")

    override fun loadFrom(cacheEntry: Path) = if (useJLink) linkJVMComponent.loadFrom(cacheEntry) else jdk

    private val moduleNamesToLinkIn: List<String> by lazy {
        val defaultModulesToLinkIn = mutableListOf<String>()
        defaultModulesToLinkIn += "jdk.crypto.ec"

        // jdk.accessibility joins the defaults if java.desktop is listed in config, or otherwise
        // if jdeps detected it; when detection wasn't run, it is not added.
        if ("java.desktop" in appConfig.jvm.modules)
            defaultModulesToLinkIn += "jdk.accessibility"
        else {
            val requiredJDKModules = processedJarsTask.result.requiredJDKModules
            if (requiredJDKModules != null) {
                if ("java.desktop" in requiredJDKModules)
                    defaultModulesToLinkIn += "jdk.accessibility"
            }
        }

        val modulesToLinkIn = appConfig.jvm.modules

        val jvmModules = modulesToLinkIn
            // Translate "detect" into all of our detected explicit mods.
            .flatMap { moduleToAdd ->
                if (moduleToAdd == "detect") {
                    // "detect" expands to the detected modules, sorted, unless "-detect" also
                    // appears, e.g. ["detect", "-detect"] yields nothing from detection.
                    if ("-$moduleToAdd" in modulesToLinkIn) {
                        // If user suppressed module detection, treat it as empty.
                        setOf<String>()
                    } else {
                        (processedJarsTask.result.requiredJDKModules ?: error("'$moduleToAdd' in modules list but jdeps wasn't run.")).toSortedSet()
                    }
                } else {
                    setOf(moduleToAdd)
                }
            }
            .let { ConfigReaders.applyItemRemovalsPrefixedWith(defaultModulesToLinkIn + it, "-") }

        // These are appended after the removals are applied, so config cannot drop them; control
        // is skipped if already present to avoid a duplicate name.
        jvmModules + buildList {
            add("hydraulic.conveyor.launcher")
            if ("dev.hydraulic.conveyor.control" !in jvmModules) add("dev.hydraulic.conveyor.control")
        }
    }

    // Entries of the module path handed to jlink.
    val modulePathsToLinkIn: Set<Path> by lazy {
        val (launcherJar, controlJar) = getLauncherAndControlJARs()
        val jlinkInputs = moduleNamesToLinkIn
        val explicitModules = processedJarsTask.result.explicitModules

        val result = mutableSetOf<Path>()
        result.add(launcherJar)
        result.add(jdk.path!!.resolve("jmods"))
        // Only explicit module JARs whose module name is in the link list go on the module path;
        // the set drops duplicate paths.
        result += explicitModules.mapNotNull { if (it.moduleName in jlinkInputs) it.path else null }
        result.add(controlJar)
        result
    }

    override fun build(shell: Shell) {
        if (useJLink) {
            Logger.trace { "JMods are available, using jlink to create distribution JVM." }
            try {
                linkJVMComponent.build(shell)
            } catch (e: UserError) {
                throw e
            } catch (e: LinkJVMComponent.LinkException) {
                throw UserError(e)
            }
        } else {
            Logger.trace { "JMods are not available, just using JDK as produced by inputs." }
        }
    }

    override val pathToGet: Path get() = if (useJLink) super.pathToGet else jdk.pathToGet

    /**
     * Without jlink, the key embeds the JDK's string form, so a different imported JDK changes the
     * key.
     */
    override val cacheKey: String get() =
        if (useJLink) linkJVMComponent.cacheKey
        else "Using unlinked JDK from inputs.\n$jdk"

    /**
     * The base version 9 is passed to the superclass; with jlink the component's version is added
     * on top.
     */
    override val version: Int get() = super.version + if (useJLink) linkJVMComponent.version else 0

    override fun summarizeDependency(dependency: Summarizable) =
        when (dependency) {
            processedJarsTask -> summarizeRepackedJars()
            else -> super.summarizeDependency(dependency)
        }

    private fun summarizeRepackedJars(): String {
        val requiredJDKModules = processedJarsTask.result.requiredJDKModules?.joinToString() ?: "<detection not requested>"
        val modulesSummary = Shell.at(Path(".")).use { shell ->
            val modSummarizer = shell.linkedInModSummary()
            // Paths are summarized in parallel, then sorted so the summary text does not depend on
            // thread order.
            modulePathsToLinkIn.safeParallelStream()
                    .map { modSummarizer(it) }
                    .toList()
                    .sorted().joinToString()
        }
        return "Required: $requiredJDKModules\nExplicit: $modulesSummary"
    }

    fun getJlinkFlags(): List<String> = listOf(
        "--strip-native-commands",
        "--no-man-pages",
        "--no-header-files",
        "--compress=1",
        "--add-modules", "ALL-MODULE-PATH",
        "--limit-modules", moduleNamesToLinkIn.joinToString(",")
    )


    fun getLauncherAndControlJARs(): Pair<Path, Path> {
        // Paths are derived from the app.dir system property; whether the JARs exist is not
        // checked here.
        val appDir = Path(System.getProperty("app.dir"))
        val launchersDir = appDir / "launchers"
        val launcherJar = launchersDir / "launcher.jar"
        val controlJar = launchersDir / "control.jar"
        return Pair(launcherJar, controlJar)
    }

    val useJLink: Boolean get() = jdk.modulesForLinking.isNotEmpty()

    private inner class JVMTaskLinkRequest : LinkJVMComponent.Request {
        override fun getInputsCache(): List<Task<*>> = listOf(processedJarsTask)
        override fun getTemplateRoot(): Path = Path(".")
        override fun getJmodsPath(): Path = jdk.path!!.resolve("jmods")
        override fun getSystemModules(): List<String> = jdk.modulesForLinking
        override fun getModules(): List<String> = moduleNamesToLinkIn
        override fun getLinkFlags(): List<String> = getJlinkFlags()
        override fun getModulePaths(): Set<Path> = modulePathsToLinkIn
        override fun getExtraCommands(): String = ""
        override fun getExtraCacheKeyContributors(): List<Any?> = emptyList()
        override fun getVersion(): Int = 0
    }


}
