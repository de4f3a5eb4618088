/*
 * Runs the whole program through its command line against a build file in a temporary directory
 * and captures what it prints. TestApp is a minimal application with one config converter, no
 * telemetry and a view with no keys of its own. One test builds exec, cached-exec and layout-tree
 * tasks and checks the files they produce and that a cache hit skips the command. The other checks
 * that an untrusted build loses its tasks and cannot run exec includes.
 */
package hydraulic.factory.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.IgnoreProgress
import hydraulic.app.impl.AppFrameworkRuntime
import hydraulic.config.BaseConfigView
import hydraulic.factory.builds.UnknownTaskException
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import picocli.CommandLine

class ConfiguredBuildTest {
    @TempDir
    lateinit var dir: Path

    @CommandLine.Command(name = "factory-test")
    class TestApp(override val pathToConfiguration: Path, override val pathToCache: Path) : ConfiguredBuildSystemApplication<TestApp.View>() {
        class View(config: Config) : BaseConfigView(config)

        /**
         * A single converter, so schema version 1 is the only one this app accepts.
         */
        override val configViewConverters: List<(Config, ConfigOrigin) -> View> = listOf { c, _ -> View(c) }
        override var progressTracker: ProgressReport.Tracker = IgnoreProgress
        override fun trackProgressWith(tracker: ProgressReport.Tracker) = also { progressTracker = tracker }
        override fun redactToken(token: String) = AppFrameworkRuntime.redactToken(token)
        /**
         * Telemetry is dropped so tests send nothing.
         */
        override fun submitAsTelemetry(tag: String, message: String) {}
    }

    /** Runs the program's command line in [dir], returning what it printed. */
    private fun run(vararg args: String): String {
        val out = ByteArrayOutputStream()
        val old = System.out
        // Autoflush, so everything printed is in the buffer when it is read after the run.
        System.setOut(PrintStream(out, true))
        try {
            val app = TestApp(dir.resolve("conf"), dir.resolve("cache"))
            // Config and cache folders sit inside the temporary directory as well, so a run leaves
            // nothing behind elsewhere.
            AppFrameworkRuntime.test(app, null, "-f", dir.resolve("build.conf").toString(), *args)
        } finally {
            // Restored in finally, because the untrusted-build test expects the run to throw.
            System.setOut(old)
        }
        return out.toString()
    }

    private fun buildFile(text: String) = dir.resolve("build.conf").writeText(text)

    @Test
    fun `exec, cached-exec and layout-tree tasks build through make`() {
        // Builds the nested archive the tree task unpacks: z.txt in a.zip, that in b.tar, and that
        // in in/c.tar.
        val archive = dir.resolve("in").createDirectories().resolve("a.zip")
        Shell.at(dir).use { sh ->
            sh.write(sh.path("zipped/z.txt"), "zipped")
            sh.zip(sh.path("zipped"), archive)
            sh.cp(archive, "n1/")
            sh.tar(sh.path("n1"), sh.mkdir("n2").resolve("b.tar"))
            sh.tar("n2", "in/c.tar")
        }
        dir.resolve("in/one.txt").writeText("one")
        dir.resolve("in/two.txt").writeText("two")
        // `$dir` is filled in by Kotlin, so counted appends to an absolute runs.txt. Its line
        // count shows how often the command really ran.
        buildFile("""
            tasks {
              hello { by = exec, run = "sh -c 'echo hi > greeting.txt'" }
              counted { by = cached-exec, run = "sh -c 'echo built; echo x >> $dir/runs.txt; echo made > made.txt'" }
              tree {
                by = layout-tree
                inputs = [ "in/one.txt", "in/*.txt -> globbed", { content = "literal", to = "c.txt" },
                           "../counted/made.txt -> from-task", "in/a.zip -> unzipped",
                           { from = "in/c.tar", to = "nested", extract = 3 } ]
              }
            }
        """.trimIndent())
        run("make", "hello", "-o", dir.resolve("out-hello").toString())
        // make puts a task's files under a folder named after the task inside the -o directory.
        assertEquals("hi", dir.resolve("out-hello/hello/greeting.txt").readText().trim())

        assertTrue("built" in run("make", "counted", "-o", dir.resolve("out1").toString()))
        // A different output folder, yet the cached result is reused: the printed "built" is
        // replayed and runs.txt keeps one line.
        assertTrue("built" in run("make", "counted", "-o", dir.resolve("out2").toString()), "a cache hit replays the output")
        assertEquals("x", dir.resolve("runs.txt").readText().trim(), "built once")
        assertEquals("made", dir.resolve("out2/made.txt").readText().trim())

        // Each inputs entry uses a different form: a plain file, a glob with a target, literal
        // content, another task's output through ../counted, an archive to unzip, and an
        // extraction depth.
        run("make", "tree", "-o", dir.resolve("tree").toString())
        val tree = dir.resolve("tree")
        assertEquals("one", tree.resolve("one.txt").readText())
        assertEquals(setOf("one.txt", "two.txt"), tree.resolve("globbed").toFile().list()!!.toSet())
        assertEquals("literal", tree.resolve("c.txt").readText())
        assertEquals("made", tree.resolve("from-task").readText().trim())
        assertEquals("zipped", tree.resolve("unzipped/z.txt").readText().trim())
        // extract = 3 unwraps c.tar, then b.tar, then a.zip.
        assertEquals("zipped", tree.resolve("nested/z.txt").readText().trim(), "a zip in a tar in a tar, extracted 3 times")
    }

    @Test
    fun `untrusted builds drop their tasks and refuse exec includes`() {
        buildFile("tasks { hello { by = exec, run = \"true\" } }")
        // With --untrusted the build's tasks are dropped, so hello is unknown.
        assertFailsWith<UnknownTaskException> { run("--untrusted", "make", "hello") }
        buildFile("include \"#!echo a = 1\"")
        // The refused exec include reaches the caller as a UserError.
        assertFailsWith<UserError> { run("--untrusted", "json") }
    }
}
