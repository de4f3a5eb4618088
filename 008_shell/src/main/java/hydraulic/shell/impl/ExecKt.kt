/*
 * Runs multi-line, shell-style command scripts for a Shell. Each line becomes a command with
 * optional leading VAR=value assignments and trailing redirects, and it runs as a local process,
 * as an in-JVM ToolProvider or over an SSH session. interpretRunLines parses every line first and
 * turns redirect targets into InputStream handlers. Then execImpl runs the lines in order: it
 * picks a backend and builds an ExecState of streams, an exit-code future, a destroy action and a
 * printable command line. waitForSubProcess feeds those streams to the handlers and turns
 * timeouts, interrupts and non-zero exits into exceptions.
 */
package hydraulic.shell.impl

import dev.hydraulic.progress.api.ProgressReport
import hydraulic.kotlin.utils.text.maybeQuote
import hydraulic.kotlin.utils.text.splitQuoted
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.kotlin.utils.text.splitToLineSequence
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.concurrency.signalBlocking
import hydraulic.utils.grabbag.unreachable
import hydraulic.utils.os.CurrentOperatingSystem
import hydraulic.utils.text.UnicodeInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PushbackInputStream
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer
import java.util.spi.ToolProvider
import kotlin.io.path.relativeToOrNull
import kotlin.random.Random
import kotlin.reflect.jvm.jvmErasure
import kotlin.reflect.jvm.reflect
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.common.channel.PtyChannelConfiguration
import org.apache.sshd.common.channel.PtyChannelConfigurationMutator
import org.tinylog.Level
import org.tinylog.format.MessageFormatter
import org.tinylog.kotlin.Logger
import org.tinylog.provider.ProviderRegistry

/**
 * Turns a script into one string per command. A backslash at a line end joins the next line with a
 * space. Blank lines and lines that start with # after trimming are dropped. For example, "cp a \"
 * followed by "  b" becomes "cp a   b", and the extra spaces are left for the argument splitter.
 */
fun splitCommandLines(str: String): List<String> =
    str.trimIndent()
        .replace("\\\n", " ")
        .splitToLineSequence()
        .map { it.removeSuffix("\r") }
        .map { it.trim() }
        .filterNot { it.isEmpty() || it.startsWith("#") }
        .toList()

/**
 * Parses every line before running any, so a bad redirect fails the whole script before the first
 * command starts. Lines then run one after another on this thread. A failing line throws out of
 * execImpl, so later lines don't run. A stream with no handlers gets a null processor, and when
 * both are null execImpl lets the child use the console.
 */
fun Shell.execProcessor(sshClientSession: ClientSession?, str: String, vararg redirectObjects: Any): Any? {
    val lines = interpretRunLines(splitCommandLines(str), redirectObjects)

    // The last non-null return: redirect value is the result.
    var out: Any? = null

    for (line in lines) {
        val stdOutProcessor =
            if (line.stdOutHandlers.isEmpty()) null
            else { processOutput: InputStream -> handleCommandOutput(line, processOutput, line.stdOutHandlers); }

        val stdErrProcessor =
            if (line.stdErrHandlers.isEmpty()) null
            else { processOutput: InputStream -> handleCommandOutput(line, processOutput, line.stdErrHandlers); }

        execImpl(sshClientSession, line.args, stdOutProcessor, stdErrProcessor)

        // A line whose return: handler left the reference empty doesn't clear a value set by an
        // earlier line.
        if (line.returnValue?.get() != null) {
            out = line.returnValue.get()
        }
    }

    return out
}

/**
 * Each line yields a RunLine whose args no longer contain the redirects, with handlers built from
 * the redirect specs and the extra objects.
 */
fun Shell.interpretRunLines(lines: List<String>, objects: Array<out Any>): List<RunLine> {
    return lines.map { runLine ->
        val commandAndArgs = splitQuoted(runLine).map { it.toString() }.toMutableList()

        val redirectTargets = ArrayList<ParsedRedirect>()

        // Redirects are taken off the end of the command until a normal argument is found.
        var toProcess: MutableList<String> = commandAndArgs
        // Scans from the end. toProcess is the same list as commandAndArgs, so each removal also
        // strips the redirect from the args returned. Example: "ls -l >out.txt 2>>err.log" first
        // takes stderr append "err.log", then stdout overwrite "out.txt", and stops at "-l",
        // leaving [ls, -l].
        while (true) {
            val arg = toProcess.last()
            check(arg.isNotBlank())

            // A leading 2 marks stderr only when > or >> follows it. An argument such as 200
            // leaves op as 00, which isn't a redirect, so it ends the scan.
            val isStdErr = arg[0] == '2'
            val op = if (isStdErr) arg.drop(1) else arg

            redirectTargets += when {
                op.startsWith(">>") -> ParsedRedirect(isStdErr, op.drop(2), true, arg)
                op.startsWith(">") -> ParsedRedirect(isStdErr, op.drop(1), false, arg)
                else -> {
                    val stdOutHandlers = ArrayList<RunLine.HandlerAndSpec>()
                    val stdErrHandlers = ArrayList<RunLine.HandlerAndSpec>()

                    // This runs before the loop below because it removes the return: entry from
                    // redirectTargets, so that entry isn't also treated as a file path. Its
                    // handler is placed first among the stdout handlers. redirectTargets was
                    // filled from the end of the line, so the remaining handlers are added in
                    // reverse of their written order.
                    val returnValue = maybeAddReturnRedirectHandler(redirectTargets, stdOutHandlers)

                    for ((isErr, target, append, spec) in redirectTargets) {
                        (if (isErr) stdErrHandlers else stdOutHandlers) +=
                            getHandlerForTarget(target, commandAndArgs.first(), objects, append, spec)
                    }

                    return@map RunLine(commandAndArgs, stdOutHandlers, stdErrHandlers, returnValue)
                }
            }

            toProcess.removeLast()

            // An empty list means every token was a redirect, as in a line that is only
            // ">out.txt". Checking right after the removal also keeps last() from being called on
            // an empty list.
            if (toProcess.isEmpty()) {
                throw IllegalArgumentException("A command consisted only of redirects: $runLine")
            }
        }
        unreachable("the redirect scan only ends by returning")
    }
}

/**
 * Returns null when the line has no return: redirect. Otherwise it returns the AtomicReference
 * that its handler fills once the whole output has been read into memory. Two return: redirects on
 * one line, or a kind other than string, lines or bytes (such as return:int), fail here at parse
 * time.
 */
private fun maybeAddReturnRedirectHandler(
    redirectTargets: ArrayList<ParsedRedirect>,
    handlers: ArrayList<RunLine.HandlerAndSpec>
): AtomicReference<Any?>? {
    val prefix = "return:"
    val returnRedirect = redirectTargets.filter { it.target.startsWith(prefix) }.let {
        require(it.size <= 1) { "Cannot have more than one return redirect." }
        it.singleOrNull()
    } ?: return null

    redirectTargets.remove(returnRedirect)

    val ref = AtomicReference<Any?>()

    val handler = when (returnRedirect.target.removePrefix(prefix)) {
        "string" -> { processOutput: InputStream ->
            val result = processOutput.reader().buffered().readText()
            // A single trailing newline is dropped.
            if (result.indexOf("\n") == result.lastIndex) {
                // This is reached only when the first newline is also the last character. "abc\n"
                // becomes "abc", but "a\nb\n" has its first newline at index 1, not 3, so it is
                // stored whole.
                ref.set(result.dropLast(1))
            } else {
                ref.set(result)
            }
            Unit
        }
        "bytes" -> { processOutput: InputStream -> ref.set(processOutput.readAllBytes()) }
        "lines" -> { processOutput: InputStream -> ref.set(processOutput.reader().buffered().readLines()) }
        else -> throw IllegalArgumentException("The return: redirect can only return 'string', 'lines' and 'bytes'")
    }
    handlers += RunLine.HandlerAndSpec(handler, returnRedirect.spec)

    return ref
}

/**
 * Maps a redirect target to a handler. log:<level> sends each line to the logging provider.
 * arg:<n> writes to an extra object passed to execProcessor. Any other name is a file path
 * resolved by path(), and System.out names the console. Only the arg: branch does work now: the
 * log level and the file path are resolved when the handler runs.
 */
private fun Shell.getHandlerForTarget(
    targetName: String,
    commandPath: String,
    objects: Array<out Any>,
    append: Boolean,
    spec: String,
): RunLine.HandlerAndSpec {
    val handler: (InputStream) -> Unit = when {
        targetName.startsWith("log:") -> { processOutput: InputStream ->
            val provider = ProviderRegistry.getLoggingProvider()
            // An unknown level name, such as log:loud, makes valueOf throw when output arrives,
            // not while the line is parsed.
            val level = Level.valueOf(targetName.removePrefix("log:").uppercase())
            val name = Paths.get(commandPath).fileName.toString()

            val formatter = MessageFormatter { str, _ -> "$name: $str" }

            processOutput.reader().buffered().use { reader ->
                for (line in reader.lineSequence()) {
                    // Depth 1 names the frame that reads the output, as this thread's stack has no
                    // deeper caller. Lines are prefixed with the command's file name, so
                    // "/usr/bin/git" logs as "git: <line>".
                    provider.log(1, "EXEC", level, null, formatter, line)
                }
            }
        }
        targetName.startsWith("arg:") -> {
            // Numbers are 1-based: >arg:1 reads objects[0], the first object after the script
            // string. A non-numeric id makes toInt throw NumberFormatException while parsing.
            val id = targetName.removePrefix("arg:").toInt()
            if (id - 1 < objects.size) {
                // For overwrite no options are passed, so a Path target gets the
                // Files.newOutputStream defaults, which create the file or truncate it.
                val opts = if (append) arrayOf(StandardOpenOption.APPEND, StandardOpenOption.CREATE, StandardOpenOption.WRITE) else arrayOf()
                argRedirectToHandler(objects[id - 1], opts)
            } else {
                throw IllegalArgumentException("There is an >arg:$id redirect with no corresponding parameter.")
            }
        }
        else -> { processOutput: InputStream ->
            val opts = if (append) arrayOf(StandardOpenOption.APPEND, StandardOpenOption.CREATE, StandardOpenOption.WRITE) else arrayOf()
            // The name System.out copies raw bytes to the console. Any other name goes through
            // copyToPath, so empty output writes no file.
            val handler = if (targetName != "System.out") { processOutput: InputStream ->
                processOutput.copyToPath(path(targetName), *opts)
                Unit
            } else { processOutput: InputStream ->
                processOutput.copyTo(System.out)
                Unit
            }
            handler(processOutput)
        }
    }

    return RunLine.HandlerAndSpec(handler, spec)
}

/**
 * Picks a reader by the runtime type of the redirect object, checking the cases in the order
 * written. Any other type throws IllegalArgumentException at parse time. Text is decoded through
 * UnicodeInputStream.streamToReader in every case except OutputStream, which receives raw bytes.
 */
private fun Shell.argRedirectToHandler(dest: Any, opts: Array<StandardOpenOption>): (InputStream) -> Unit =
    when (dest) {
        is MutableList<*> -> {
            @Suppress("UNCHECKED_CAST")
            val list = dest as MutableList<String>

            // Overwriting replaces earlier contents, appending keeps them.
            if (!opts.contains(StandardOpenOption.APPEND)) list.clear()

            // The list is cleared when the line is parsed, not when output arrives. Lines are
            // added only after the whole stream has been read.
            val p: (InputStream) -> Unit = { processOutput: InputStream ->
                list.addAll(UnicodeInputStream.streamToReader(processOutput).readLines())
            }
            p
        }
        is OutputStream -> {
            val p: (InputStream) -> Unit = { processOutput: InputStream ->
                processOutput.buffered().transferTo(dest)
            }
            p
        }
        is StringBuilder -> {
            // Unlike the list, the builder is never cleared, so >arg and >>arg both append. Each
            // line, including the last, gets a trailing '\n'.
            val p: (InputStream) -> Unit = { processOutput: InputStream ->
                for (line in UnicodeInputStream.streamToReader(processOutput).lineSequence()) {
                    dest.append(line).append('\n')
                }
            }
            p
        }
        is Path -> {
            // The destination goes through maybeFollowSymlinks before copying. opts come from the
            // append flag exactly as for file targets.
            val p: (InputStream) -> Unit = { processOutput: InputStream ->
                processOutput.copyToPath(maybeFollowSymlinks(dest), *opts)
                Unit
            }
            p
        }
        is Consumer<*> -> {
            // The consumer's type argument decides whether it gets lines or the raw stream.
            val p: (InputStream) -> Unit = { processOutput: InputStream ->
                val handlerArg: Type? = (dest.javaClass.genericInterfaces.singleOrNull() as? ParameterizedType)
                        ?.actualTypeArguments?.singleOrNull()

                if (handlerArg == null || handlerArg == String::class.java) {
                    // The type argument is read from the object's class when output arrives. When
                    // none can be read, as with a raw Consumer, the consumer is fed lines.
                    @Suppress("unchecked_cast")
                    for (line in UnicodeInputStream.streamToReader(processOutput).lineSequence()) {
                        (dest as Consumer<String>).accept(line)
                    }
                } else if (handlerArg == InputStream::class.java) {
                    (dest as Consumer<InputStream>).accept(processOutput)
                } else {
                    // Any other type argument fails only when output arrives, inside the handler
                    // thread.
                    throw IllegalArgumentException("Single parameter of a function passed as an exec redirect must be String or InputStream, was: $handlerArg")
                }
            }
            p
        }
        is Function1<*, *> -> {
            val p: (InputStream) -> Unit = { processOutput: InputStream ->
                val parameter = (dest as Function<Any?>).reflect()!!.parameters.singleOrNull()!!
                val paramType = parameter.type.jvmErasure.qualifiedName
                when (paramType) {
                    "java.io.InputStream" -> (dest as (InputStream) -> Unit).invoke(processOutput)
                    "kotlin.String", "java.lang.String" -> {
                        for (line in UnicodeInputStream.streamToReader(processOutput).lineSequence()) {
                            (dest as (String) -> Unit).invoke(line)
                        }
                    }
                    else -> throw IllegalArgumentException("Single parameter of a function passed as an exec redirect must be String or InputStream, was: $paramType")
                }
            }
            p
        }
        else -> {
            throw IllegalArgumentException("Unrecognized type in redirect: ${dest::class.java.toGenericString()}")
        }
    }

/**
 * Runs one parsed command and returns once it has exited and its output has been handled. Leading
 * VAR=value tokens override same-named entries in ENV. The backend is chosen in a fixed order. An
 * SSH session wins even when runInJVM is set. Next comes a ToolProvider: a .jar in the working
 * directory, or one found by command name. Otherwise a local process runs.
 */
private fun Shell.execImpl(sshClientSession: ClientSession?, commandAndArguments: List<String>, stdOutProcessor: ((InputStream) -> Unit)?, stdErrProcessor: ((InputStream) -> Unit)?) {
    val arguments = commandAndArguments.toMutableList()
    // For "FOO=1 make all" this yields env {FOO=1}, command make and arguments [all].
    val envVarsFromCommand = removeEnvVarsFromCommand(arguments)
    val env = ENV + envVarsFromCommand

    val command = arguments.removeFirst()
    val tool: ToolProvider? = if (runOptions.runInJVM) {
        if (command.endsWith(".jar") && Files.exists(dir() / command)) {
            JarToolProviderWrapper(dir() / command)
        } else {
            findToolProvider(command)
        }
    } else null

    // With no processor for either stream the child uses the console, so its stdout isn't piped
    // back here.
    val inheritIO = stdOutProcessor == null && stdErrProcessor == null

    val state = when {
        sshClientSession != null -> prepareRemoteExecution(sshClientSession, arguments, command, inheritIO, env)

        tool != null -> {
            // Only names are compared. Any variable whose name isn't in this JVM's environment
            // stops the in-JVM run, while a name that exists here passes even with a different
            // value.
            if ((env - System.getenv().keys).isNotEmpty()) {
                throw UnsupportedOperationException("Extra environment variables aren't currently supported for in-JVM execution.")
            }
            prepareInJVMExecution(tool, arguments, command, inheritIO)
        }

        else -> prepareOutOfProcessExecution(command, arguments, env, inheritIO)
    }

    log(state.cmdAsString)

    waitForSubProcess(
        stdOutProcessor,
        stdErrProcessor,
        state,
        command,
        arguments,
        runOptions.ignoreExitCodes,
        inheritIO
    )
}

/**
 * Feeds the streams to their handlers, then waits for the exit code within runOptions.timeout.
 * Failures become SubprocessFailed, TimeoutException or InterruptedException, and the child is
 * destroyed before the last two are thrown.
 */
private fun Shell.waitForSubProcess(
    stdOutProcessor: ((InputStream) -> Unit)?,
    stdErrProcessor: ((InputStream) -> Unit)?,
    execState: ExecState,
    command: String,
    arguments: List<String>,
    ignoreExitCodes: Boolean,
    usesConsole: Boolean
) {
    // When stderr isn't redirected, StdErrCollector reads it. Its saved lines become the error
    // lines of SubprocessFailed. It logs at WARN only when logWarningOnFailure is set.
    val stderrCollector = if (stdErrProcessor == null) {
        StdErrCollector(execState.stdErr, runOptions.errorLinesToSave, if (runOptions.logWarningOnFailure) Level.WARN else Level.DEBUG, usesConsole)
    } else null

    // stderr is read on another thread while this thread reads stdout, so a child that writes a
    // lot to one stream can't stall because the other pipe is full.
    val stdErrReadingDone =
        if (stdErrProcessor != null) CompletableFuture.supplyAsync { sendStreamToProcessorAndSkipRemaining(stdErrProcessor, execState.stdErr, execState) }
        else null

    // Piped stdout with no handler (only stderr is redirected) is still read and thrown away, so a
    // child that fills the pipe doesn't block.
    execState.stdOut?.let { sendStreamToProcessorAndSkipRemaining(stdOutProcessor ?: {}, it, execState) }

    // An exception thrown by the stderr handler surfaces here, wrapped in ExecutionException,
    // before the exit code is read.
    stdErrReadingDone?.get()

    // The timeout counts from this point, after both output streams have been read to their end.
    val exitValue: Int = try {
        execState.future.get(runOptions.timeout.toMillis(), TimeUnit.MILLISECONDS)
    } catch (e: ExecutionException) {
        // This branch covers a future that completed exceptionally rather than with an exit code.
        // It reports exit code 1, with the cause's stack trace as the error lines.
        throw SubprocessFailed(command, arguments.toList(), 1, e.cause!!.stackTraceToString().splitToLineList())
    } catch (e: TimeoutException) {
        stderrCollector?.logError("${dir().normalize()}$ ${execState.cmdAsString}: Timed out after ${runOptions.timeout}")
        execState.destroy()
        throw TimeoutException("Sub-process timed out: ${execState.cmdAsString}")
    } catch (e: InterruptedException) {
        execState.destroy()
        throw InterruptedException("Killed subprocess due to interrupt: ${execState.cmdAsString}")
    }

    if (exitValue != 0 && !ignoreExitCodes) {
        stderrCollector?.logError("${dir().normalize()}$ ${execState.cmdAsString}: Exited with error code $exitValue")
        // When stderr was redirected there is no collector, so the error lines are the single
        // entry <unavailable>.
        throw SubprocessFailed(command, arguments.toList(), exitValue, stderrCollector?.asyncCollectLines?.get() ?: listOf("<unavailable>"))
    }
}

/**
 * Runs the handler inside signalBlocking, then drains whatever it left unread. If the handler
 * throws, the child is destroyed before the error is rethrown, so it isn't left writing to a pipe
 * that nobody reads.
 */
private fun sendStreamToProcessorAndSkipRemaining(
    streamProcessor: (InputStream) -> Unit,
    stream: InputStream,
    execState: ExecState,
) {
    try {
        signalBlocking {
            streamProcessor(stream)
        }
    } catch (e: Throwable) {
        execState.destroy()
        throw e
    }

    try {
        stream.skip(Long.MAX_VALUE)
    } catch (io: IOException) {
        // Errors whilst draining the remaining output are ignored.
    }
}

/**
 * Starts a local process in dir() and wraps it in an ExecState. Any flag file is deleted when the
 * process exits or fails to start.
 */
private fun Shell.prepareOutOfProcessExecution(command: String, arguments: List<String>, extraEnvironmentVariables: Map<String, String>, usesConsole: Boolean): ExecState {
    // An absolute command is shortened to a path relative to the working directory if that is shorter.
    val absCommandPath = Paths.get(command).takeIf { it.isAbsolute }
    // An absolute command is shown relative to dir() only if that is shorter. With dir
    // /home/u/proj, /home/u/proj/build/tool (23 chars) becomes build/tool (10). /usr/bin/ls (11)
    // stays as it is, because ../../../usr/bin/ls has 19 characters.
    val relCommandPath = absCommandPath
        ?.let { (dir() / it).let { path -> path.relativeToOrNull(dir()) ?: path } }
        ?.toString()
        ?.takeIf { it.length < command.length }
        ?: Paths.get(command).toString()

    var tmpFlagsFile: Path? = null

    val actualCmdLine = when {
        // This case is checked first, so the cmd.exe branch is taken only where /usr/bin/env is
        // absent.
        Files.exists(Paths.get("/usr/bin/env")) -> listOf("/usr/bin/env", relCommandPath) + arguments

        CurrentOperatingSystem.isRunningOnWindows() -> {
            val executable = listOf(escapeArg(relCommandPath))
            val cmdLine = executable.toMutableList()
            cmdLine.addAll(arguments.map { escapeArg(it) })

            // Windows limits a command line to 8191 characters, so longer arguments are passed in a flag file.
            val length = makeCmdLine(cmdLine).joinToString(" ").length
            // The length is measured on the full cmd.exe /C line after escaping, not on the raw
            // arguments.
            if (length > 8191) {
                // The random number keeps flag files of different commands apart.
                val p = Files.createTempFile("flags-${Paths.get(relCommandPath).fileName}-${kotlin.math.abs(Random.nextLong())}", ".tmp")
                tmpFlagsFile = p
                // write is a Shell method. The flag file gets the unescaped arguments, and only
                // the executable and @file stay on the command line.
                write(p, arguments)
                val flagFile = "@${p.toAbsolutePath()}"
                Logger.warn(
                    "Command line would be too long for Windows to process ($length > 8191), " +
                            "desperately trying to save the day by using flag file $flagFile"
                )
                cmdLine.clear()
                cmdLine.addAll(executable)
                cmdLine.add(flagFile)
            }

            // The parts reach cmd.exe as a single string after /C.
            makeCmdLine(cmdLine)
        }

        else -> listOf(relCommandPath) + arguments
    }

    val process = try {
        // Added variables are layered over the environment this JVM passes to children.
        ProcessBuilder(actualCmdLine).directory(dir().toFile()).apply {
            environment().putAll(extraEnvironmentVariables)
            if (usesConsole) {
                inheritIO()
                // stderr stays piped so that it can be collected.
                redirectError(ProcessBuilder.Redirect.PIPE)
            }
        }.start()
    } catch (e: IOException) {
        // The flag file is removed here because the exit hook that normally deletes it is never
        // registered when start fails.
        tmpFlagsFile?.let { Files.deleteIfExists(it) }
        throw if (e.message?.contains("Permission denied") == true) {
            IOException(
                "Could not start command line, check that the target binary is +x and " +
                        "if puzzled, check the permissions on jdk/lib/jspawnhelper: ${actualCmdLine.joinToString(" ")}",
                e
            )
        } else {
            IOException("Could not start command line: ${actualCmdLine.joinToString(" ")}", e)
        }
    }

    val stdErr = process.errorStream
    // With the console inherited there is no stdout pipe to read. stderr is always a pipe.
    val stdOut = if (usesConsole) null else process.inputStream

    val destroy: () -> Unit = { process.destroy() }

    // The exit-code future deletes the flag file once the process ends, whatever its exit code.
    val future = process.onExit().thenApply { p ->
        tmpFlagsFile?.let { Files.deleteIfExists(it) }
        p.exitValue()
    }

    val cmdAsString = actualCmdLine.joinToString(" ") {
        it.maybeQuote()
    }

    return ExecState(stdOut, stdErr, future, destroy, cmdAsString)
}

/**
 * The ToolProvider runs inside this JVM, whose working directory isn't dir(), so relative paths
 * are made absolute first. cmdAsString still shows the arguments as written. The thread starts
 * only after the ExecState is built, and destroy interrupts it.
 */
private fun Shell.prepareInJVMExecution(tool: ToolProvider, arguments: List<String>, command: String, usesConsole: Boolean): ExecState {
    Logger.trace { "Preparing for in JVM execution (uses console = $usesConsole)" }

    // Relative paths to existing files are made absolute.
    val args = unrelativizeArguments(arguments)
    if (args != arguments) Logger.trace { "Replaced relative file paths with absolute: ${args.joinToString(" ")}" }

    (tool as? ProgressReport.Trackable)?.trackProgressWith(progressTracker)

    val thread = ToolProviderThread(tool, args, !usesConsole)

    return ExecState(
        stdOut = if (usesConsole) null else thread.stdOut,
        stdErr = thread.stdErr,
        future = thread.exitCodeFuture,
        destroy = { thread.interrupt() },
        cmdAsString = command + ' ' + arguments.joinToString(" ")
    ).also { thread.start() }
}

/**
 * Builds one remote shell string that changes into dir() and runs the quoted command, such as cd
 * "/work"; make all. A PTY is requested only when output goes to the console. Variables travel
 * with the channel, and the server may ignore them.
 */
private fun Shell.prepareRemoteExecution(
    sshClientSession: ClientSession,
    arguments: List<String>,
    command: String,
    usesConsole: Boolean,
    extraEnvironmentVariables: Map<String, String>
): ExecState {
    val allCommandAndArguments = buildString {
        append("cd \"${dir().toAbsolutePath()}\"; ")
        append(command.maybeQuote())
        for (arg in arguments.map { it.maybeQuote() }) {
            append(' ')
            append(arg)
        }
    }

    val ptyConfig = if (usesConsole) PtyChannelConfigurationMutator.setupSensitiveDefaultPtyConfiguration(PtyChannelConfiguration()) else null

    Logger.debug {
        "${(sshClientSession.connectAddress as InetSocketAddress).hostName}$ $allCommandAndArguments" +
            if (extraEnvironmentVariables.isNotEmpty()) {
                "\nEnv vars (requires AcceptEnv in /etc/sshd/config):\n" +
                extraEnvironmentVariables.entries.joinToString("") { "${it.key}=${it.value}\n" }
            } else {
                ""
            }
    }

    val channel =
        sshClientSession.createExecChannel(allCommandAndArguments, ptyConfig, extraEnvironmentVariables)
    if (usesConsole) {
        // Remote stdout is written straight to System.out, which is why invertedOut isn't used in
        // this case.
        channel.out = object : FilterOutputStream(System.out) {
            // Closing the channel must not close System.out.
            override fun close() = flush()
        }
    }
    // This blocks until the channel has opened and throws if opening fails.
    channel.open().verify()

    val closeFuture = CompletableFuture<Int>()
    // A signal maps to 128 plus its 1-based position in SIGNAL_NAMES, or 129 if it is unknown. A
    // signal at index 8 gives 137. The later complete call is then ignored, and -1 is used when no
    // exit status was reported.
    channel.addCloseFutureListener {
        channel.exitSignal?.let { signal ->
            Logger.error("Remote command terminated with SIG$signal: $allCommandAndArguments")
            val index = SubprocessFailed.SIGNAL_NAMES.indexOf(channel.exitSignal).let { if (it == -1) 1 else it + 1 }
            closeFuture.complete(128 + index)
        }
        closeFuture.complete(channel.exitStatus ?: -1)
    }

    return ExecState(
        stdOut = if (usesConsole) null else channel.invertedOut,
        stdErr = channel.invertedErr,
        future = closeFuture,
        destroy = {
            channel.close()
        },
        cmdAsString = allCommandAndArguments
    )
}

/**
 * Takes leading tokens that contain '=' off the list and splits each at its first '='. ["FOO=a=b",
 * "make"] gives {FOO=a=b} and leaves [make]. If every token has '=', the list is left empty.
 */
fun removeEnvVarsFromCommand(arguments: MutableList<String>): Map<String, String> {
    val envVars = mutableMapOf<String, String>()

    while (true) {
        if (arguments.firstOrNull()?.contains('=') != true) break
        envVars += arguments.first().substringBefore('=') to arguments.first().substringAfter('=')
        arguments.removeFirst()
    }

    return envVars
}

private fun Shell.unrelativizeArguments(arguments: List<String>) = arguments.map { str ->
    try {
        val pathPart = when {
            str.isBlank() -> str
            // Everything after the first '=' is the path part, so --define=a=b yields a=b.
            str[0] == '-' && str.contains('=') -> str.split('=').drop(1).joinToString("=") // switch: --arg=value
            str[0] == '@' -> str.drop(1) // flag file: @file
            else -> str
        }

        val pathInShell = dir() / pathPart

        if (pathPart.startsWith("./")) {
            // Explicitly relative paths are replaced even if they don't exist.
            str.removeSuffix(pathPart) + pathInShell.normalize().toAbsolutePath()
        } else if (pathPart.isNotBlank() && Files.exists(pathInShell)) {
            str.removeSuffix(pathPart) + pathInShell.normalize().toAbsolutePath()
        } else {
            str
        }
    } catch (e: InvalidPathException) {
        // Arguments that aren't valid paths are passed on unchanged.
        str
    }
}

private fun findToolProvider(command: String): ToolProvider? =
    ToolProvider.findFirst(command).orElse(null)

/**
 * Sends one output stream to its handlers. A single handler reads the stream on the calling
 * thread. With several, the stream is copied to each handler's own thread.
 */
private fun handleCommandOutput(line: RunLine, processOutput: InputStream, handlers: List<RunLine.HandlerAndSpec>) {
    if (handlers.isEmpty()) {
        throw IllegalStateException("Commands that inherit I/O should be never get here.")
    }

    val handler = handlers.singleOrNull()?.handler

    if (handler != null) {
        handler(processOutput)
        return
    }

    // Each handler gets its own copy of the output and runs on its own thread.
    val tag = Paths.get(line.args[0]).fileName.toString()
    // Each thread's writeSide takes a copy of every chunk. The command's file name is passed as
    // the tag.
    val threads = handlers.map { (handler, spec) ->
        OutputHandlerThread(spec, tag, handler)
            .also { it.start() }
    }.toMutableSet()

    try {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val bytesRead = processOutput.read(buffer).takeIf { it != -1 } ?: break
            val iter = threads.iterator()
            while (iter.hasNext()) {
                val thread = iter.next()
                // A handler thread that has finished is dropped, so later chunks go only to the
                // handlers still reading.
                if (!thread.isAlive) {
                    iter.remove()
                    continue
                }

                try {
                    thread.writeSide.write(buffer, 0, bytesRead)
                } catch (e: IOException) {
                    // the handler closed their output side before the command finished
                    iter.remove()
                    Logger.debug(e, "Took IOException whilst sending data to shell run redirect handler")
                }
            }
        }

        // Closing each write side marks the end of input, and join(0) then waits with no time
        // limit.
        for (thread in threads) {
            thread.writeSide.close()
            thread.join(0)
        }
    } finally {
        // The process stream is closed even if writing or joining throws.
        processOutput.close()
    }
}

// Nothing is written, and the file isn't created, if the stream is empty.
private fun InputStream.copyToPath(p: Path, vararg opts: StandardOpenOption): Long {
    // Peeks one byte and pushes it back. An empty stream never opens the file, so an overwrite
    // redirect leaves an existing file untouched when the command prints nothing. The return value
    // is the number of bytes copied.
    val piped = PushbackInputStream(this)
    if (piped.read().let { it != -1 && it.let { piped.unread(it); true } }) {
        return Files.newOutputStream(p, *opts).buffered().use { piped.transferTo(it) }
    } else return 0
}

/**
 * Wraps the parts as cmd.exe /C followed by one space-joined string.
 */
private fun makeCmdLine(parts: List<String>) =
    listOf("cmd.exe","/C", parts.joinToString(" "))

/**
 * Only blank arguments and ones with a space are wrapped in double quotes, so a b becomes "a b".
 */
private fun escapeArg(arg: String): String =
    if ((arg.isBlank() || arg.contains(" "))) {
        "\"$arg\""
    } else {
        arg
    }
