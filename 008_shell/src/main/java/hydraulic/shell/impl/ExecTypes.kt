package hydraulic.shell.impl

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.io.PrintStream
import java.io.PrintWriter
import java.lang.reflect.InvocationTargetException
import java.net.URLClassLoader
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReference
import java.util.jar.JarFile
import java.util.spi.ToolProvider

/** One parsed command line: its words, the handlers for its stdout and stderr, and where a `>return:` value goes. */
class RunLine(
    val args: MutableList<String>,
    val stdOutHandlers: List<HandlerAndSpec>,
    val stdErrHandlers: List<HandlerAndSpec>,
    val returnValue: AtomicReference<Any?>?,
) {
    /** A reader of one output stream and the redirect text it came from. */
    data class HandlerAndSpec(val handler: (InputStream) -> Unit, val spec: String)
}

/** A started command: its output streams ([stdOut] is null when it goes to the console), exit code and a way to stop it. */
class ExecState(
    val stdOut: InputStream?,
    val stdErr: InputStream,
    val future: CompletableFuture<Int>,
    val destroy: () -> Unit,
    val cmdAsString: String,
)

private const val PIPE_SIZE = 64 * 1024

/**
 * Runs an in-JVM [tool] with [args] on its own thread. Its output is read from [stdOut] (or goes to the console when
 * not [captureStdOut]) and [stdErr]; [exitCodeFuture] completes with its exit code, or with what it threw.
 */
class ToolProviderThread(private val tool: ToolProvider, private val args: List<String>, private val captureStdOut: Boolean) :
    Thread("tool ${tool.name()}") {
    val stdOut: InputStream = PipedInputStream(PIPE_SIZE)
    val stdErr: InputStream = PipedInputStream(PIPE_SIZE)
    val exitCodeFuture = CompletableFuture<Int>()
    private val outPipe = PipedOutputStream(stdOut as PipedInputStream)
    private val errPipe = PipedOutputStream(stdErr as PipedInputStream)

    override fun run() {
        try {
            PrintStream(errPipe, true).use { err ->
                // Not closed by use: when not captured, out wraps System.out, which must stay open.
                PrintStream(if (captureStdOut) outPipe else System.out, true).let { out ->
                    exitCodeFuture.complete(tool.run(out, err, *args.toTypedArray()))
                    if (!captureStdOut) out.flush()
                }
            }
        } catch (e: Throwable) {
            exitCodeFuture.completeExceptionally(e)
        } finally {
            outPipe.close()
            errPipe.close()
        }
    }
}

/**
 * Runs a jar's `Main-Class` in this JVM with System.out/err pointed at the given streams; the exit code is 0. Only the
 * calling thread and the threads it starts write to them: others, such as the shell logging the command, keep the console.
 */
class JarToolProviderWrapper(private val jar: Path) : ToolProvider {
    override fun name(): String = jar.fileName.toString()

    override fun run(out: PrintStream, err: PrintStream, vararg args: String): Int {
        val mainClass = JarFile(jar.toFile()).use { it.manifest?.mainAttributes?.getValue("Main-Class") }
            ?: throw IllegalArgumentException("$jar has no Main-Class in its manifest")
        val (oldOut, oldErr) = System.out to System.err
        URLClassLoader(arrayOf(jar.toUri().toURL()), javaClass.classLoader).use { loader ->
            System.setOut(PrintStream(ThreadRoutedStream(out, oldOut), true))
            System.setErr(PrintStream(ThreadRoutedStream(err, oldErr), true))
            try {
                Class.forName(mainClass, true, loader).getMethod("main", Array<String>::class.java).invoke(null, args)
            } catch (e: InvocationTargetException) {
                throw e.cause ?: e
            } finally {
                System.setOut(oldOut)
                System.setErr(oldErr)
            }
        }
        return 0
    }

    override fun run(out: PrintWriter, err: PrintWriter, vararg args: String): Int {
        val (o, e) = ByteArrayOutputStream() to ByteArrayOutputStream()
        try {
            return run(PrintStream(o, true), PrintStream(e, true), *args)
        } finally {
            out.write(o.toString()); out.flush()
            err.write(e.toString()); err.flush()
        }
    }
}

/** Writes to [own] from the thread that made it and the threads that one starts, else to [others]. */
private class ThreadRoutedStream(private val own: OutputStream, private val others: OutputStream) : OutputStream() {
    private val owned = InheritableThreadLocal<Boolean>().apply { set(true) }
    private fun target() = if (owned.get() == true) own else others
    override fun write(b: Int) = target().write(b)
    override fun write(b: ByteArray, off: Int, len: Int) = target().write(b, off, len)
    override fun flush() = target().flush()
}

/** Feeds what is written to [writeSide] to [handler] on its own thread; one of several redirects of a stream. */
class OutputHandlerThread(spec: String, tag: String, private val handler: (InputStream) -> Unit) : Thread("$tag $spec") {
    private val readSide = PipedInputStream(PIPE_SIZE)
    val writeSide: OutputStream = PipedOutputStream(readSide)

    override fun run() {
        readSide.use { handler(it) }
    }
}
