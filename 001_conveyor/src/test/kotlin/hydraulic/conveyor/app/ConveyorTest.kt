/*
 * Exercises the conveyor command end to end against a build file written into a fresh temporary
 * folder. The run helper works in-process and captures stdout through runConveyor, so failures
 * surface as thrown exceptions. The runInDir helper starts a separate JVM in the folder, so
 * relative conf, cache and log folders, includes and exit codes behave as they do for a user. Each
 * test first writes its build file with writeBuildFile, then checks printed output, exceptions or
 * files left behind.
 */
package hydraulic.conveyor.app

import hydraulic.conveyor.runConveyor
import hydraulic.conveyor.runConveyorOnTerminal
import hydraulic.factory.builds.UnknownTaskException
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.io.TempDir

class ConveyorTest {
    @TempDir
    lateinit var dir: Path

    private val buildFile get() = dir.resolve("conveyor.conf")

    /** Runs `conveyor` in-process on [buildFile], returning what it printed. */
    private fun run(vararg args: String) = runConveyor("--conf-dir", "$dir/conf", "--cache-dir", "$dir/cache", "-f", buildFile.toString(), *args)

    /** Runs `conveyor` as a user does, in a new JVM in [dir]; its exit code and what it printed to stderr. */
    private fun runInDir(vararg args: String): Pair<Int, String> {
        val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
        val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ConveyorApplication::class.java.name,
            "--conf-dir", "conf", "--cache-dir", "cache", "--logs-dir", "logs", *args)
            .directory(dir.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Stdout is discarded and stderr is read to its end before waitFor, so the child is never
        // left blocked on a full error pipe.
        val err = process.errorStream.bufferedReader().readText()
        return process.waitFor() to err
    }

    /**
     * The compatibility level comes from Conveyor.COMPATIBILITY_LEVEL, so the file always loads at
     * the current level; the tasks text goes after the app block so tests can add task definitions
     * or include lines.
     */
    private fun writeBuildFile(tasks: String = "") = buildFile.writeText("""
        conveyor.compatibility-level = ${Conveyor.COMPATIBILITY_LEVEL}
        app { display-name = "Hello", fsname = hello, version = 1.0, rdns-name = com.example.hello, site.base-url = "https://example.com/" }
        $tasks
    """.trimIndent())

    @Test
    fun `json loads the build file with -K overrides, the root key masked`() {
        writeBuildFile()
        // Each -K sets one key for this run only; the version override must show up in the JSON as
        // the string 2.5, and the signing key's value must not appear at all.
        val json = run("-K", "app.version=2.5", "-K", "app.signing-key=secret words", "json")
        assertTrue("\"display-name\" : \"Hello\"" in json, json)
        assertTrue("\"version\" : \"2.5\"" in json)
        assertFalse("secret words" in json)
    }

    @Test
    fun `make shows a config-defined task's tree, and refuses an unknown task`() {
        // A minimal exec task running true; the tree output lists it by display name with its key
        // in brackets.
        writeBuildFile("tasks { hello { by = exec, run = \"true\" } }")
        assertTrue("Hello (hello)" in run("make", "hello", "--show-tree"))
        // In-process, an unknown task comes back as UnknownTaskException rather than as printed
        // text, so its message can be compared directly.
        assertEquals("There is no task called 'nope'.", assertFailsWith<UnknownTaskException> { run("make", "nope") }.message)
    }

    @Test
    fun `run in the build file's folder, includes beside it, a relative cache, a log file per run, config mistakes in one line`() {
        dir.resolve("common.conf").writeText("tasks { counted { by = cached-exec, run = \"sh -c 'echo made > made.txt'\" } }")
        writeBuildFile("include required(\"common.conf\")")
        // The cached-exec task comes from the included common.conf; exit code 0 and empty stderr
        // mean it ran, and its file lands in output/ beside the build file.
        assertEquals(0 to "", runInDir("make", "counted"))
        assertEquals("made", dir.resolve("output/made.txt").readText().trim())
        // Shared arguments for a Windows-only build of windows-certificate-path into folder w,
        // reused by the two failing runs below.
        val windows = arrayOf("-K", "app.machines=[windows.amd64]", "make", "windows-certificate-path", "-o", "w")
        assertEquals(1 to "Task failed: Windows Certificate Path: No signing key is configured (app.signing-key = none). Run `conveyor keys generate` to make one.\n",
            runInDir("-K", "app.signing-key=none", *windows))
        // Without the -K, the build file has no signing-key entry, so the config error must still
        // fit on one stderr line ending with the missing key.
        val (code, err) = runInDir(*windows)
        assertTrue(code == 1 && err.trim().lines().size == 1 && err.trim().endsWith("No configuration setting found for key 'signing-key'"), err)
        // Three runInDir calls were made above, and each writes its own log file.
        assertEquals(3, dir.resolve("logs").listDirectoryEntries().size)
    }

    @Test
    fun `jdk-table lists the JDK versions with a dot, newest first`() {
        // The trimmed output is compared exactly, so column padding and version order are part of
        // what is checked.
        assertEquals("21.0.2          openjdk\n17.0.2          corretto openjdk", run("jdk-table").trim())
    }

    @Test
    fun `adapt asks its questions on a terminal and writes a build file that loads`() {
        // An in-process run has no terminal, so adapt stops with a UserError before asking
        // anything.
        assertEquals("This command requires an interactive terminal.", assertFailsWith<UserError> { run("adapt", "jvm") }.message)

        assumeTrue(Path.of("/usr/bin/script").exists(), "needs script(1) for a terminal")
        // A git config with an origin remote makes the folder look like a clone, so adapt offers
        // that remote as the default URL.
        dir.resolve(".git").createDirectories().resolve("config").writeText("[core]\n\tbare = false\n[remote \"origin\"]\n\turl = git@github.com:example/hello.git\n")
        // A blank reverse DNS name and a bad URL are asked again; Enter takes the git origin offered.
        val output = runConveyorOnTerminal(dir, "Hello App\n\ncom.example.hello2\n\nnot a url\nhttps://example.com/hello\n", "adapt", "native")
        // The terminal transcript holds the prompts and their complaints, one for the blank
        // reverse DNS name and one for the bad URL.
        assertTrue("You must supply a reverse DNS name" in output, output)
        assertTrue("Not a web URL: 'not a url'" in output)

        // This reads the conveyor.conf that adapt wrote into dir; the SSH-style origin must come
        // out as an https vcs-url.
        val json = run("json")
        assertTrue("\"vcs-url\" : \"https://github.com/example/hello.git\"" in json, json)
        assertTrue("\"rdns-name\" : \"com.example.hello2\"" in json)
    }
}
