package hydraulic.config

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigIncludeContext
import com.typesafe.config.ConfigIncluder
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigParseOptions
import hydraulic.utils.os.CurrentOperatingSystem

/**
 * An includer that lets a config include the output of a command: `include "#!command args"` runs the command with the
 * OS shell and parses what it prints as HOCON. What [mode] allows: [Mode.EXECUTE] runs it, [Mode.IGNORE] includes
 * nothing, [Mode.DISABLED] (untrusted files) fails with [Disabled]. Other includes are handled as usual.
 */
class ExecIncluder(private val mode: Mode) : ConfigIncluder {
    enum class Mode { EXECUTE, IGNORE, DISABLED }

    class Disabled(command: String) :
        Exception("The config includes the output of `$command`, but running commands is disabled for untrusted build files.")

    private var fallback: ConfigIncluder? = null
    private var missingFileHandler: ((Exception) -> Unit)? = null

    /** Missing included files are passed to [handler] and included as empty, instead of being skipped silently. */
    fun handleMissingFiles(handler: (Exception) -> Unit): ConfigIncluder = also { missingFileHandler = handler }

    /**
     * Only the first fallback is kept; later calls leave it unchanged.
     */
    override fun withFallback(fallback: ConfigIncluder): ConfigIncluder = also { if (this.fallback == null) this.fallback = fallback }

    override fun include(context: ConfigIncludeContext, what: String): ConfigObject {
        if (what.startsWith("#!")) {
            // `#!  echo x` runs `echo x`.
            val command = what.removePrefix("#!").trim()
            return when (mode) {
                Mode.IGNORE -> ConfigFactory.empty().root()
                Mode.DISABLED -> throw Disabled(command)
                // The including context's parse options are kept. Only the origin changes, so
                // errors name the command.
                Mode.EXECUTE -> ConfigFactory.parseString(run(command), context.parseOptions().setOriginDescription("output of `$command`")).root()
            }
        }
        val handler = missingFileHandler
        val parseable = context.relativeTo(what)
        // With no handler, or a name that can't be resolved relative to the including file, the
        // fallback includer decides. With no fallback, nothing is included.
        if (handler == null || parseable == null) return fallback?.include(context, what) ?: ConfigFactory.empty().root()
        return try {
            // setAllowMissing(false) makes a missing file throw, so it reaches the handler.
            parseable.parse(context.parseOptions().setAllowMissing(false))
        } catch (e: ConfigException.IO) {
            // The handler may rethrow. If it returns, the include is empty.
            handler(e)
            ConfigFactory.empty().root()
        }
    }

    private fun run(command: String): String {
        val shell = if (CurrentOperatingSystem.isRunningOnWindows()) listOf("cmd", "/c", command) else listOf("sh", "-c", command)
        // Stderr goes to this process's stderr, so only stdout is parsed as HOCON.
        val process = ProcessBuilder(shell).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // Stdout is read to its end before waitFor. Waiting first could block once the pipe buffer
        // fills.
        val output = process.inputStream.bufferedReader().readText()
        val exit = process.waitFor()
        if (exit != 0) throw ConfigException.Generic("Command `$command` included by the config failed with exit code $exit")
        return output
    }
}

/** The default parse options with an [ExecIncluder] of [mode]. */
internal fun execParseOptions(mode: ExecIncluder.Mode, missingFileHandler: (Exception) -> Unit): ConfigParseOptions =
    ConfigParseOptions.defaults().setIncluder(ExecIncluder(mode).handleMissingFiles(missingFileHandler))
