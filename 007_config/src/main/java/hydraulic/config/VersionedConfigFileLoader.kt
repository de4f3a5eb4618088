package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigValueFactory
import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.IgnoreProgress
import java.nio.file.Files
import java.nio.file.Path

/** A key the config uses was added in schema version [addedInVersion], newer than the one the config declares. */
class UsingKeyFromFutureSchemaException(val newKey: String, val addedInVersion: Int) :
    Exception("The key $newKey needs schema version $addedInVersion or above.")

/**
 * Loads a build file whose schema version is stated under [schemaVersionKey]. The layers, from strongest to weakest:
 * [extraKeys] (the `-K` options), the build file, the user's defaults file, then the program's [defaults], joined by
 * the [assembler] for the file's version. Version N (1-based) is turned into a view by the N-th converter, so the
 * newest version is the number of converters.
 */
class VersionedConfigFileLoader<C : BaseConfigView> {
    class Result<out C>(val config: Config, val redactedConfig: Config, val view: C)

    /** The build file's schema version is missing, unknown or not a number. */
    class SchemaException(message: String) : Exception(message)

    var schemaVersionKey = "schema-version"

    /** Keys set on top of the build file, as `key = value` strings; a value in `[…]` or `{…}` is read as HOCON. */
    val extraKeys: MutableMap<String, String> = LinkedHashMap()

    /** Keys left out of the redacted config, as they are not the user's settings. */
    val unimportantKeys: MutableCollection<String> = mutableListOf()

    /** Keys whose values are replaced in the redacted config. */
    val keysToRedact: MutableSet<String> = mutableSetOf()

    /** When the build file doesn't state its schema version, take the newest instead of failing. */
    var addMissingSchemaVersion = false

    /** An untrusted build file may not run commands to include their output. */
    var untrusted = false

    /**
     * By default a missing included file fails the load.
     */
    var missingFileHandler: (Exception) -> Unit = { throw it }

    var tracker: ProgressReport.Tracker = IgnoreProgress

    /** The program's built-in defaults, the weakest layer. */
    var defaults: Config = ConfigFactory.empty()

    /** Makes the assembler for a build file from its origin and schema version. */
    var assembler: (ConfigOrigin, Int) -> ConfigAssembler = { _, _ -> ConfigAssembler { initial, defaults -> initial.withFallback(defaults).resolve() } }

    /** Maps each schema version to the keys it added, for a config of the given version. */
    var newKeys: (Config, Int) -> Map<Int, Set<String>> = { _, _ -> emptyMap() }

    fun load(converters: List<(Config, ConfigOrigin) -> C>, buildFile: Path, userDefaultsPath: Path): Result<C> {
        tracker.report(ProgressReport.createIndeterminate("Loading config"))
        val options = execParseOptions(if (untrusted) ExecIncluder.Mode.DISABLED else ExecIncluder.Mode.EXECUTE, missingFileHandler)
        // Absolute, so that includes resolve beside the file even when it is named without a folder.
        val file = ConfigFactory.parseFile(buildFile.toAbsolutePath().toFile(), options)
        // A missing user defaults file is allowed and counts as empty.
        val userDefaults = if (Files.exists(userDefaultsPath)) ConfigFactory.parseFile(userDefaultsPath.toFile(), options) else ConfigFactory.empty()
        // A value written as a HOCON list or object is parsed as one; anything else is taken as a string.
        val overrides = extraKeys.entries.fold(ConfigFactory.empty("command line")) { acc, (key, value) ->
            val parsed = if (value.trimStart().firstOrNull() in setOf('[', '{'))
                // Wrapped as `v = …` so a list can be parsed as a value.
                ConfigFactory.parseString("v = $value", ConfigParseOptions.defaults().setOriginDescription("command line")).getValue("v")
            else ConfigValueFactory.fromAnyRef(value, "command line")
            // The key is a path, so `a.b` sets a nested value.
            acc.withValue(key, parsed)
        }
        // The order sets precedence: -K over the build file over user defaults. The program's
        // [defaults] join only in the assembler.
        var initial = overrides.withFallback(file).withFallback(userDefaults)

        val version = if (!initial.hasPath(schemaVersionKey)) {
            if (!addMissingSchemaVersion) throw SchemaException("$buildFile must set $schemaVersionKey.")
            // The newest version is written into the config, so the assembler and the view see it.
            converters.size.also { initial = initial.withValue(schemaVersionKey, ConfigValueFactory.fromAnyRef(it)) }
        } else {
            // toString accepts both `2` and `"2"`. `2.0` or `two` give null and fail.
            initial.getValue(schemaVersionKey).unwrapped().toString().toIntOrNull()
                ?: throw SchemaException("$schemaVersionKey must be a whole number.")
        }
        // Checked before converters is indexed with version - 1.
        if (version !in 1..converters.size)
            throw SchemaException("$buildFile has $schemaVersionKey = $version, but this version supports 1 to ${converters.size}.")
        for ((addedIn, keys) in newKeys(initial, version)) {
            // Only keys from versions newer than the declared one fail; the first such key found
            // is reported. A key set to null counts.
            if (addedIn > version) keys.firstOrNull { initial.hasPathOrNull(it) }?.let { throw UsingKeyFromFutureSchemaException(it, addedIn) }
        }

        val config = assembler(file.origin(), version).assemble(initial, defaults)
        val view = converters[version - 1](config, file.origin())
        var redacted = config
        // Works on the assembled config, so keys from any layer are dropped or redacted. An absent
        // key is skipped.
        for (key in unimportantKeys) redacted = redacted.withoutPath(key)
        // hasPath keeps `<redacted>` from being added for a key that was never set.
        for (key in keysToRedact) if (redacted.hasPath(key)) redacted = redacted.withValue(key, ConfigValueFactory.fromAnyRef("<redacted>"))
        tracker.report(ProgressReport.create("Loading config", 1, 1))
        return Result(config, redacted, view)
    }
}
