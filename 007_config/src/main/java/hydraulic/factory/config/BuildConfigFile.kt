/*
 * Loads a build config file, together with a user defaults path, through a versioned loader and
 * exposes the typed view of the result. The loader gets an extra resources-dir key, has the
 * "internal" key marked unimportant and adds missing schema versions, and only then runs the
 * caller's customization. Loading happens eagerly in the constructor, which rethrows loader
 * failures as user errors. Afterwards constructConfigDefinedTasks turns the "tasks" section of the
 * loaded config into build tasks.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import hydraulic.app.printables.PrintUtils
import hydraulic.config.BaseConfigView
import hydraulic.config.ExecIncluder
import hydraulic.config.UsingKeyFromFutureSchemaException
import hydraulic.config.VersionedConfigFileLoader
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.BuildTask
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.verifyExists
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import org.tinylog.kotlin.Logger

class BuildConfigFile<out C : BaseConfigView>(buildFile: Path, userDefaultsPath: Path,
                                          converters: List<(Config, ConfigOrigin) -> C>,
                                          customization: VersionedConfigFileLoader<C>.() -> Unit) {
    private val loader = VersionedConfigFileLoader<C>().apply {
        // When the app.dir system property is unset, the key gets the literal text "null" rather
        // than being left out.
        extraKeys.put("internal.resources-dir", System.getProperty("app.dir") ?: "null")

        unimportantKeys.add("internal")

        addMissingSchemaVersion = true

        // Runs last, so the caller's settings take precedence over the defaults set above.
        customization()
    }

    val result: VersionedConfigFileLoader.Result<C>
    val view: C

    init {
        result = try {
            try {
                verifyExists(buildFile)
                // Directories and unreadable files fail here with a user-facing message before the
                // loader is invoked.
                UserError.verify(Files.isRegularFile(buildFile) && Files.isReadable(buildFile), "Build config $buildFile isn't readable.")
                try {
                    Logger.debug { "(Re)loading build config" }
                    loader.load(converters, buildFile, userDefaultsPath)
                } catch (e: UsingKeyFromFutureSchemaException) {
                    // A key newer than the declared schema version becomes advice naming the key
                    // and the minimum schema version to set.
                    throw UserError("Using the config key `${e.newKey}` requires you to set `${loader.schemaVersionKey}` to ${e.addedInVersion} or above.")
                }
            } catch (e: VersionedConfigFileLoader.SchemaException) {
                throw UserError(e)
            }
        } catch (e: ExecIncluder.Disabled) {
            throw UserError(e)
        }

        view = result.view
    }

    /**
     * Returns an empty set when the config has no "tasks" section.
     */
    fun constructConfigDefinedTasks(buildContext: BuildContext, userDefinedTaskPackages: Set<String>): Set<BuildTask> =
            if (view.outerConfig.hasPath("tasks")) {
                val factory = ConfigDefinedTaskFactory(buildContext)
                userDefinedTaskPackages.forEach(factory::addScannedPackage)
                factory.fromGroup(view.outerConfig.getConfig("tasks")).let { configDefinedTasks ->
                    if (loader.untrusted) {
                        PrintUtils.printWarning("Build has ${configDefinedTasks.size} config defined task(s) which will be ignored due to the --untrusted flag.")
                        setOf()
                    } else {
                        Logger.debug {
                            "There are ${configDefinedTasks.size} config defined task(s):\n" +
                                    configDefinedTasks.bulletedList { it.cliName }
                        }
                        configDefinedTasks.toSet()
                    }
                }
            } else setOf()
}
