/*
 * Base for command-line applications whose invokable tasks are defined in a HOCON build file. The
 * build file is loaded lazily once through BuildConfigFile, which receives the defaults path, the
 * -K overrides, the redaction keys and the progress tracker. Reading config or the task set
 * triggers that load. String and long numeric values under keysToRedact, and -K values for those
 * keys, are passed to redactToken. Subclasses supply configViewConverters and may add task
 * packages, redaction keys and loader customizations.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigList
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import dev.hydraulic.progress.utils.IgnoreProgress
import hydraulic.app.printables.PrintUtils
import hydraulic.config.BaseConfigView
import hydraulic.config.ConfigUtilities
import hydraulic.config.VersionedConfigFileLoader
import hydraulic.factory.builds.BuildSystemApplication
import hydraulic.factory.tasks.BuildTask
import java.nio.file.Path
import org.tinylog.kotlin.Logger
import picocli.CommandLine

abstract class ConfiguredBuildSystemApplication<out C : BaseConfigView> : BuildSystemApplication() {
    /**
     * Config paths whose values are treated as secrets, whether they come from the file or from
     * -K.
     */
    protected open val keysToRedact: Set<String> = emptySet()

    @CommandLine.Option(names = ["-K", "--key"], paramLabel = "key=value", description = ["Adds additional keys to the build file that override those in the file."], hideParamSyntax = true)
    var extraKeys: Map<String, String> = mutableMapOf()

    /**
     * Loaded with progress tracking on first access and cached for the rest of the run.
     */
    private val buildConfigFile: BuildConfigFile<C> by lazy { createBuildConfigFile(true) }

    protected open val configDefinedTaskPackages: Set<String> = emptySet()

    /**
     * Forces buildConfigFile to load first, then builds the tasks using the subclass's extra
     * packages.
     */
    private val configDefinedTasks: Set<BuildTask> by lazy {
        buildConfigFile.constructConfigDefinedTasks(buildContext, configDefinedTaskPackages)
    }

    protected abstract val configViewConverters: List<(Config, ConfigOrigin) -> C>

    open val defaultsPath: Path
        get() = pathToConfiguration.resolve("defaults.conf")

    /**
     * Runs last inside the BuildConfigFile setup block, so it can override any of the settings
     * made before it.
     */
    protected open fun VersionedConfigFileLoader<@UnsafeVariance C>.customizeConfigLoader() {

    }

    override fun preprocessArgs() {
        super.preprocessArgs()
        for (entry in extraKeys) {
            // Redacts -K secrets from the command line before any file is loaded.
            if (entry.key in keysToRedact) redactToken(entry.value)
        }
    }

    protected open fun createBuildConfigFile(track: Boolean): BuildConfigFile<C> {
        val file = BuildConfigFile(buildFilePathOrDefault, defaultsPath, configViewConverters) {
            keysToRedact += this@ConfiguredBuildSystemApplication.keysToRedact
            untrusted = untrustedBuildFile
            missingFileHandler = { PrintUtils.warnOnce("Could not load file: ${it.message}") }
            extraKeys += this@ConfiguredBuildSystemApplication.extraKeys
            tracker = if (track) this@ConfiguredBuildSystemApplication.progressTracker else IgnoreProgress
            customizeConfigLoader()
        }

        // Only keys present in the loaded config are redacted; absent paths are skipped.
        for (k in keysToRedact) {
            if (file.result.config.hasPath(k)) redact(file.result.config.getValue(k))
        }

        Logger.debug { "Loaded config from $buildFilePathOrDefault${System.lineSeparator()}${ConfigUtilities.getHocon(file.result.redactedConfig)}" }
        return file
    }

    override fun getInvokableTasks(): Set<BuildTask> = configDefinedTasks

    val config: C
        get() = buildConfigFile.view

    @CommandLine.Command(name = "json", description = ["Render the configuration to plain JSON."])
    fun json() {
        // Builds a fresh, untracked load rather than using the cached file, so no progress is
        // reported for this command.
        println(ConfigUtilities.getJson(createBuildConfigFile(false).result.redactedConfig))
    }

    private fun redact(value: ConfigValue) {
        // Recurses through objects and lists. Booleans and nulls fall to the empty branch and are
        // left alone.
        when (value.valueType()) {
            ConfigValueType.OBJECT -> {
                for (item in (value as ConfigObject).values) {
                    redact(item)
                }
            }

            ConfigValueType.LIST -> {
                for (item in value as ConfigList) {
                    redact(item)
                }
            }

            ConfigValueType.STRING -> {
                redactToken(value.unwrapped() as String)
            }

            ConfigValueType.NUMBER -> {
                // For example, 8080 is redacted but 443 and 1.5 are not, because they are only
                // three characters long.
                val unwrapped = (value.unwrapped() as Number).toString()
                if (unwrapped.length > 3) {
                    // Only numbers longer than three characters are redacted.
                    redactToken(unwrapped)
                }
            }

            else -> {

            }
        }
    }

}
