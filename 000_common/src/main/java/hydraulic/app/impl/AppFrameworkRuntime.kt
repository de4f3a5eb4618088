package hydraulic.app.impl

import dev.hydraulic.progress.api.ProgressReport
import hydraulic.app.Application
import hydraulic.utils.error.UserError
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger
import picocli.CommandLine
import java.io.PrintWriter
import java.nio.file.NoSuchFileException
import java.util.concurrent.ConcurrentHashMap
import kotlin.system.exitProcess

/**
 * Runs a program's top-level command ([Application]) with picocli. Exit codes: 0 on success, 2 on a usage error,
 * 1 when the command throws; a [UserError] or a missing file is shown as its message alone, any other exception with
 * its stack trace.
 *
 * The `customizer` of [init], [test] and [runFromToolProvider] may adjust the [CommandLine] before it runs.
 */
object AppFrameworkRuntime {
    private var startupNanoTime = System.nanoTime()
    private val redactedTokens = ConcurrentHashMap.newKeySet<String>()

    /** Records when the program started, for the elapsed time logged at exit. */
    @JvmStatic
    fun setStartupNanoTime(nanoTime: Long) {
        startupNanoTime = nanoTime
    }

    /** Where an [Application] reports progress unless given another tracker: the debug log. */
    @JvmStatic
    val defaultGlobalProgressTracker: ProgressReport.Tracker = ProgressReport.Tracker { report ->
        Logger.debug { "${report.message}: ${report.completed}/${report.expectedTotal}" }
    }

    /** Runs the command line [args] of a program's `main`, then exits the JVM with the command's exit code. */
    @JvmStatic
    fun init(app: Application, metadata: Application.Metadata, args: Array<String>, customizer: ((CommandLine) -> Unit)?) {
        val code = run(app, metadata.cliName, args, customizer, null, null, rethrow = false)
        Logger.debug { "${metadata.displayName} ${metadata.version} exits with $code after ${(System.nanoTime() - startupNanoTime) / 1_000_000} ms" }
        exitProcess(code)
    }

    /** Runs [args] like [init] but without exiting; what the command throws, or a usage error, is rethrown. */
    @JvmStatic
    fun test(app: Application, customizer: ((CommandLine) -> Unit)?, vararg args: String): Int =
        run(app, null, args, customizer, null, null, rethrow = true)

    /** Runs [args] like [init] with picocli's output going to [out] and [err]; returns the exit code. */
    @JvmStatic
    fun runFromToolProvider(app: Application, customizer: ((CommandLine) -> Unit)?, out: PrintWriter, err: PrintWriter, vararg args: String): Int =
        run(app, null, args, customizer, out, err, rethrow = false)

    /** The lines `--version` prints. [appClassName] names the program's command class; it is not shown. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun versionArray(vendor: String, displayName: String, version: String, appClassName: String): Array<String> =
        arrayOf("$vendor $displayName $version", "Java ${Runtime.version()}")

    /** Masks [token] wherever the runtime prints an error. */
    @JvmStatic
    fun redactToken(token: String) {
        if (token.isNotBlank()) redactedTokens += token
    }

    /** No telemetry service is configured, so the report goes to the debug log. */
    @JvmStatic
    fun submitAsTelemetry(app: Application, tag: String, message: String) {
        Logger.debug { "Telemetry from ${app.javaClass.simpleName} [$tag]: ${redact(message)}" }
    }

    private fun redact(text: String) = redactedTokens.fold(text) { acc, token -> acc.replace(token, "*****") }

    /** Sends warnings and information to the console, and nothing below that. Too late once something has logged. */
    private fun configureLogging() {
        if (Configuration.isFrozen()) return
        Configuration.set("writer", "console")
        Configuration.set("writer.level", "info")
        Configuration.set("writer.format", "{message}")
    }

    private fun run(
        app: Application,
        cliName: String?,
        args: Array<out String>,
        customizer: ((CommandLine) -> Unit)?,
        out: PrintWriter?,
        err: PrintWriter?,
        rethrow: Boolean,
    ): Int {
        configureLogging()
        var failure: Exception? = null
        val cmd = CommandLine(app)
        if (cliName != null) cmd.commandName = cliName
        cmd.isCaseInsensitiveEnumValuesAllowed = true
        if (out != null) cmd.out = out
        if (err != null) cmd.err = err
        cmd.executionStrategy = CommandLine.IExecutionStrategy { parseResult ->
            app.preprocessArgs()
            CommandLine.RunLast().execute(parseResult)
        }
        cmd.executionExceptionHandler = CommandLine.IExecutionExceptionHandler { e, commandLine, _ ->
            failure = e
            val text = when (e) {
                is UserError -> e.message.orEmpty()
                is NoSuchFileException -> "No such file: ${e.message}"
                else -> e.stackTraceToString()
            }
            commandLine.err.println(commandLine.colorScheme.errorText(redact(text)))
            1
        }
        val usageErrors = cmd.parameterExceptionHandler
        cmd.parameterExceptionHandler = CommandLine.IParameterExceptionHandler { e, a ->
            failure = e
            usageErrors.handleParseException(e, a)
        }
        customizer?.invoke(cmd)
        val code = cmd.execute(*args)
        if (rethrow) failure?.let { throw it }
        return code
    }
}
