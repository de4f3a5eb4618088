package hydraulic.conveyor

import hydraulic.conveyor.app.ConveyorApplication
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.assertTrue

/** Runs `conveyor` in-process with [args], returning what it printed. */
fun runConveyor(vararg args: String): String {
    val out = ByteArrayOutputStream()
    val old = System.out
    // Autoflush is on. The finally restores System.out even when the command throws.
    System.setOut(PrintStream(out, true))
    try {
        ConveyorApplication.test(*args)
    } finally {
        System.setOut(old)
    }
    return out.toString()
}

/** Runs `conveyor` with [args] in a new JVM on a terminal (script(1)) in [dir], typing [input]; returns what it showed. */
fun runConveyorOnTerminal(dir: Path, input: String, vararg args: String): String {
    val java = Path.of(System.getProperty("java.home"), "bin", "java")
    val command = "'$java' -cp '${System.getProperty("java.class.path")}' ${ConveyorApplication::class.java.name} ${args.joinToString(" ") { "'$it'" }}"
    // `script -qec` runs the command on a pseudo-terminal and returns its exit status, and
    // /dev/null takes the typescript file.
    val process = ProcessBuilder("script", "-qec", command, "/dev/null").directory(dir.toFile()).redirectErrorStream(true).start()
    // Writing and closing the input up front means the command reads EOF after it.
    process.outputStream.bufferedWriter().use { it.write(input) }
    // Output is read to its end before waitFor, so a full pipe cannot stall the child. The wait is
    // capped at 60 seconds.
    return process.inputStream.bufferedReader().readText().also { assertTrue(process.waitFor(60, TimeUnit.SECONDS)) }
}
