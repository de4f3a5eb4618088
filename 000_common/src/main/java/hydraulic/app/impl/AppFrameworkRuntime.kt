package hydraulic.app.impl

import com.typesafe.config.ConfigException
import dev.hydraulic.progress.api.ProgressReport
import hydraulic.app.Application
import hydraulic.utils.error.UserError
import org.tinylog.configuration.Configuration
import org.tinylog.kotlin.Logger
import picocli.CommandLine
import java.io.PrintWriter
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlin.system.exitProcess

/**
 * Runs a program's top-level command ([Application]) with picocli. Exit codes: 0 on success, 2 on a usage error,
 * 1 when the command throws; a [UserError], a config mistake or a missing file is shown as its message alone (also when
 * it is the cause of the exception thrown, e.g. of a task failure), any other exception with its stack trace. Each
 * run's log, debug output included, is written to a new file in the app's [Application.pathToLogging].
 *
 * The `customizer` of [init], [test] and [runFromToolProvider] may adjust the [CommandLine] before it runs.
 */
object AppFrameworkRuntime {
    /**
     * Starts as the time this object was first used, unless setStartupNanoTime moves it.
     */
    private var startupNanoTime = System.nanoTime()
    /**
     * A concurrent set, since tokens can be registered from any thread while errors are being
     * printed.
     */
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
        // Failures are already printed by the handlers, so they show here only as the exit code.
        val code = run(app, metadata.cliName, args, customizer, null, null, rethrow = false)
        // Nanoseconds divided by 1,000,000 give milliseconds, e.g. 2,500,000,000 ns is logged as
        // 2500 ms.
        Logger.debug { "${metadata.displayName} ${metadata.version} exits with $code after ${(System.nanoTime() - startupNanoTime) / 1_000_000} ms" }
        // Ends the JVM, so nothing placed after init in `main` runs.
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
        // Blank tokens are dropped so they never take part in masking.
        if (token.isNotBlank()) redactedTokens += token
    }

    /** No telemetry service is configured, so the report goes to the debug log. */
    @JvmStatic
    fun submitAsTelemetry(app: Application, tag: String, message: String) {
        Logger.debug { "Telemetry from ${app.javaClass.simpleName} [$tag]: ${redact(message)}" }
    }

    /**
     * Each registered token is replaced by five asterisks, in the set's iteration order.
     */
    private fun redact(text: String) = redactedTokens.fold(text) { acc, token -> acc.replace(token, "*****") }

    /** A [UserError], a mistake in a config file or a missing file: shown to the user as its message alone. */
    private fun isForUser(e: Throwable) = e is UserError || e is ConfigException || e is NoSuchFileException

    /**
     * The message of a NoSuchFileException holds the path, so it gets a prefix. A null message
     * shows as empty.
     */
    private fun userMessage(e: Throwable) = if (e is NoSuchFileException) "No such file: ${e.message}" else e.message.orEmpty()

    /** Also writes everything from debug up to a new file in [dir]. Too late once something has logged. */
    private fun logToFile(dir: Path) {
        // tinylog freezes its configuration at the first log call and allows no changes after
        // that, so this returns quietly.
        if (Configuration.isFrozen()) return
        // Milliseconds in the name keep runs started within the same second in separate files.
        val name = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmmss-SSS")) + ".log"
        Configuration.set("writer2", "file")
        // Creates the directory and its parents first. This also succeeds when they already exist.
        Configuration.set("writer2.file", Files.createDirectories(dir).resolve(name).toString())
        // The file takes debug and above, while the console set up in configureLogging stops at
        // info.
        Configuration.set("writer2.level", "debug")
        Configuration.set("writer2.format", "{date: HH:mm:ss.SSS} {level} [{thread}] {message}")
    }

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
        // Done before anything logs, otherwise the frozen configuration would ignore these
        // settings.
        configureLogging()
        // Set by the handlers below, which picocli calls on this thread during execute.
        var failure: Exception? = null
        val cmd = CommandLine(app)
        if (cliName != null) cmd.commandName = cliName
        // Enum option values match regardless of case.
        cmd.isCaseInsensitiveEnumValuesAllowed = true
        if (out != null) cmd.out = out
        if (err != null) cmd.err = err
        cmd.executionStrategy = CommandLine.IExecutionStrategy { parseResult ->
            app.pathToLogging?.let(::logToFile)
            app.preprocessArgs()
            // RunLast runs the most specific subcommand given on the command line.
            CommandLine.RunLast().execute(parseResult)
        }
        cmd.executionExceptionHandler = CommandLine.IExecutionExceptionHandler { e, commandLine, _ ->
            failure = e
            // The full exception always goes to the debug log, even when only its message is
            // shown.
            Logger.debug(e)
            val cause = e.cause
            val text = when {
                isForUser(e) -> userMessage(e)
                // A wrapper around a user error, such as a failed task, shows its own message
                // followed by the cause's.
                cause != null && isForUser(cause) -> "${e.message}: ${userMessage(cause)}"
                else -> e.stackTraceToString()
            }
            // Tokens are masked in everything printed here, stack traces included.
            commandLine.err.println(commandLine.colorScheme.errorText(redact(text)))
            // The exit code for a command that threw.
            1
        }
        // picocli's own handler is kept, so usage errors still print the usage and return its exit
        // code.
        val usageErrors = cmd.parameterExceptionHandler
        cmd.parameterExceptionHandler = CommandLine.IParameterExceptionHandler { e, a ->
            failure = e
            usageErrors.handleParseException(e, a)
        }
        // Runs last, so the customizer can replace any setting or handler made above.
        customizer?.invoke(cmd)
        val code = cmd.execute(*args)
        // Only in test mode. When something is thrown, the exit code is not returned.
        if (rethrow) failure?.let { throw it }
        return code
    }
}
