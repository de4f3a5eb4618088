package hydraulic.app.printables

import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.terminal.Terminal
import dev.hydraulic.types.mimetyped.MimeTypedString
import picocli.CommandLine.Help.Ansi
import java.io.BufferedReader
import java.io.PrintStream
import java.util.concurrent.ConcurrentHashMap

/** Messages for the user: information on standard output, warnings on standard error. */
object PrintUtils {
    /**
     * A concurrent set, so warnOnce can be called from parallel tasks. It keeps every distinct
     * message for the life of the process.
     */
    private val warned = ConcurrentHashMap.newKeySet<String>()

    fun printInfo(message: String) = println(message)

    fun printInfo(message: MimeTypedString) = printInfo(message.content)

    /**
     * Ansi.AUTO drops the styling when the output does not support it.
     */
    fun printWarning(message: String) = System.err.println(Ansi.AUTO.string("@|bold,yellow Warning:|@ ") + message)

    /** Like [printWarning], but each distinct message is printed only once per process. */
    fun warnOnce(message: String) {
        // add returns false for a message already seen, so checking and recording happen in one
        // atomic step.
        if (warned.add(message)) printWarning(message)
    }

    fun warnOnce(message: MimeTypedString) = warnOnce(message.content)

    /**
     * Asks [text] on [output] and reads the answer from [input] (the console, by default), repeating the question
     * until [converter] accepts the answer; an empty answer stands for [default] when there is one. Returns null
     * when the input ends.
     *
     * @throws NoTerminalException when there is no interactive console to ask on.
     */
    fun prompt(
        input: BufferedReader? = System.console()?.reader()?.buffered(),
        output: PrintStream = System.out,
        text: String,
        separator: String = ": ",
        default: String? = null,
        converter: (String) -> Result<String> = { Result.success(it) },
    ): String? {
        // A null reader, the default when System.console() is null, means there is no console to
        // ask on.
        val reader = input ?: throw NoTerminalException()
        while (true) {
            // With a default this prints, e.g., `Name [app]: `.
            output.print(text + (if (default != null) " [$default]" else "") + separator)
            // print does not flush, and without this the question may not appear before readLine
            // blocks.
            output.flush()
            // End of input ends the loop with null instead of asking again.
            val line = reader.readLine() ?: return null
            // A blank answer becomes the default, or stays as typed when there is none. A rejected
            // answer prints the failure's message and asks again.
            converter(line.ifBlank { default ?: line }).onSuccess { return it }.onFailure { output.println(it.message) }
        }
    }

    /** Whether [terminal] is an interactive one that understands ANSI styling, so tables and colors can be drawn. */
    fun getFancy(terminal: Terminal): Boolean = terminal.info.outputInteractive && terminal.info.ansiLevel != AnsiLevel.NONE
}

/** See [PrintUtils.getFancy]. */
val Terminal.fancy: Boolean get() = PrintUtils.getFancy(this)

/** Something that draws itself for a terminal: styled when the terminal is [fancy], else as its [toString]. */
interface PrettyPrintable {
    fun print(terminal: Terminal, stream: PrintStream)
}

/** Thrown by [PrintUtils.prompt] when there is no interactive terminal to ask the user on. */
class NoTerminalException : Exception("No interactive terminal is available.")

/**
 * Printed around work that uses the console directly, so that whatever draws progress on the console can stop and
 * restart. They print as nothing.
 */
object GrabConsoleToken {
    /**
     * Prints as empty, so printing a token adds nothing visible to the output.
     */
    override fun toString() = ""
}

/** See [GrabConsoleToken]. */
object ReleaseConsoleToken {
    override fun toString() = ""
}
