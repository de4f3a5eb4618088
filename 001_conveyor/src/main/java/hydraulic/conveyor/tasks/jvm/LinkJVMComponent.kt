package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.jvm.JDK
import hydraulic.factory.tasks.BuildTaskWithResult
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import java.io.File
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.name

/** A task whose result another task reads, as named in a [LinkJVMComponent.Request]. */
typealias Task<T> = BuildTaskWithResult<T>

/**
 * Links a JVM image for [machine] with the jlink of [linkerJDK], as the [LinkJVMComponent.Request] from
 * [requestFactory] describes it, adding the user's `app.jvm.jlink-flags`. [build] links into the shell's directory
 * (a cache entry, at the request's template root); [loadFrom] reads the image back from one.
 */
class LinkJVMComponent(
    private val appConfig: AppConfig,
    private val linkerJDK: LinkerJDKTask,
    private val machine: Machine,
    private val description: String,
    requestFactory: () -> Request,
) {
    /** What to link. */
    interface Request {
        /** The tasks whose outputs go into the image; their summaries join the cache key. */
        fun getInputsCache(): List<Task<*>>
        /** Where in the cache entry the image goes. */
        fun getTemplateRoot(): Path
        fun getJmodsPath(): Path
        /** The modules the JDK offers. */
        fun getSystemModules(): List<String>
        fun getModules(): List<String>
        fun getLinkFlags(): List<String>
        fun getModulePaths(): Set<Path>
        /** Shell commands run in the image once linked, or blank. */
        fun getExtraCommands(): String
        fun getExtraCacheKeyContributors(): List<Any?>
        fun getVersion(): Int
    }

    /** jlink failed; the message says why. */
    class LinkException(message: String, cause: Throwable? = null) : Exception(message, cause)

    // The factory runs only on first use, by cacheKey, version, loadFrom or build, and then only
    // once.
    private val request: Request by lazy(requestFactory)

    // Both this class's own 1 and the request's version count, so raising either changes the
    // result.
    val version: Int get() = 1 + request.getVersion()

    // The user's jlink-flags follow the request's on jlink's command line.
    private val flags: List<String> get() = request.getLinkFlags() + appConfig.jvm.jlinkFlags

    // Any change here, including a different linker JDK, gives a new key. Inputs show by summary
    // where they have one, else by their CLI name.
    val cacheKey: String
        get() = with(request) {
            (listOf(
                "Linking the $description for $machine with ${linkerJDK.result}",
                "System modules: ${getSystemModules().joinToString()}",
                "Modules: ${getModules().joinToString()}",
                "Flags: ${flags.joinToString(" ")}",
                "Module path: ${getModulePaths().joinToString { it.name }}",
                "Inputs: ${getInputsCache().joinToString { (it as? Summarizable)?.summarize() ?: it.cliName }}",
                "Extra commands: ${getExtraCommands()}",
            ) + getExtraCacheKeyContributors().map { it.toString() }).joinToString("\n")
        }

    // Must resolve the same template root as build, or the image won't be found.
    fun loadFrom(cacheEntry: Path) = JDK(cacheEntry.resolve(request.getTemplateRoot()).normalize())

    fun build(shell: Shell) {
        val jmods = request.getJmodsPath()
        // Checked up front so a missing jmods folder gives this message instead of a jlink
        // failure.
        if (!jmods.isDirectory()) throw LinkException("The JDK has no jmods folder at $jmods, so the $description can't be linked.")
        val output = shell.dir().resolve(request.getTemplateRoot()).normalize()
        // jlink won't write into a directory that exists, as the cache entry does.
        val image = shell.mktmp().resolve("image")
        // Joined with the platform separator jlink expects: ':' on Unix, ';' on Windows.
        val modulePath = request.getModulePaths().joinToString(File.pathSeparator)
        try {
            // Paths are single-quoted for the shell. Modules join with commas, such as
            // java.base,java.desktop.
            shell("jlink --module-path '$modulePath' --add-modules ${request.getModules().joinToString(",")} ${flags.joinToString(" ")} --output '$image'")
        } catch (e: SubprocessFailed) {
            throw LinkException("jlink couldn't link the $description: ${e.message}", e)
        }
        // The image's top-level entries are moved one by one into output, which may already exist.
        shell.ls(image).forEach { shell.mv(it, output.resolve(it.name)) }
        // Extra commands run with the linked image as the current directory.
        if (request.getExtraCommands().isNotBlank()) shell.cd(output) { shell(request.getExtraCommands()) }
    }
}
