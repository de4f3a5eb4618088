/*
 * These tests drive the build scheduler end to end inside a temporary directory. Small `Step`
 * tasks record the order they are built in a shared log. `data:` URL downloads exercise the disk
 * cache without the network, and a local HTTP server exercises mirror fallback. Each test builds
 * fresh schedulers over one shared context. So a cache entry written by one scheduler is found by
 * the next in the same test.
 */
package hydraulic.factory.builds

import hydraulic.diskcache.DiskCache
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.factory.tasks.SupplierTask
import hydraulic.factory.tasks.std.DownloadTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Path
import java.util.Base64
import java.util.Collections
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class BuildSystemSchedulerTest {
    @TempDir
    lateinit var dir: Path

    private val context by lazy {
        object : BuildContext {
            override val cache = DiskCache(dir / "cache")
            override val originDirectory = dir
            /**
             * Tests hand task objects to the scheduler directly, so no name lookup is needed.
             */
            override fun taskByNameOrNull(name: String): BuildTask? = null
        }
    }

    private operator fun Path.div(name: String) = resolve(name)

    /**
     * Synchronized because with parallelism 4 several tasks may append at once.
     */
    private val log = Collections.synchronizedList(mutableListOf<String>())

    /** A task that logs its name when built; its dependencies are found from its fields. */
    private inner class Step(
        val name: String, val a: BuildTask? = null, val b: BuildTask? = null,
        override val taskUnavailability: BuildTask.Unavailable? = null,
        @OptionalDependency var optional: Step? = null,
    ) : SupplierTask<String>() {
        // Only the display name is overridden, so `cliName` stays the class-derived `step`, which
        // is why the tree lines end in `(step)`.
        override val taskDisplayName get() = name
        override fun supply(shell: Shell): String {
            // Throws before logging, so a failing step never shows up in the log.
            if (name == "broken") throw UserError("no input")
            log += name
            return name
        }
    }

    /**
     * URL-safe Base64 matches the decoder in `DownloadTask`; a `data:` URI is opaque and has no
     * path, so the file name falls back to `download`.
     */
    private fun download(text: String) =
        DownloadTask(context, URI("data:" + Base64.getUrlEncoder().encodeToString(text.toByteArray())))

    @Test
    fun `runs the graph in dependency order, serially and in parallel`() {
        for (parallelism in listOf(1, 4)) {
            log.clear()
            // `c` is one object reached through both `a` and `b`; a log of size 4 shows it was
            // built once despite the two paths.
            val c = Step("c")
            val root = Step("root", Step("a", c), Step("b", c))
            val scheduler = BuildSystemScheduler(root).also { it.parallelism = parallelism }
            assertEquals("root", scheduler.execute(dir / "out"))
            assertEquals(listOf("c", "root"), listOf(log.first(), log.last()))
            // Under parallelism the order of `a` and `b` isn't fixed, so only the set of positions
            // 1 and 2 is checked.
            assertEquals(setOf("a", "b"), log.subList(1, 3).toSet())
            assertEquals(4, log.size)
        }
    }

    @Test
    fun `skips unavailable dependencies, clears optional ones and refuses an unavailable root`() {
        val off = Step("off", taskUnavailability = BuildTask.Unavailable("not here"))
        // `off` is a plain dependency, while `opt` sits in the `@OptionalDependency` field, so
        // each kind of unavailability is covered.
        val root = Step("root", Step("a"), off, optional = Step("opt", taskUnavailability = BuildTask.DisabledByConfiguration("x")))
        val scheduler = BuildSystemScheduler(root)
        assertEquals(DependencyTree.Size(4, 2), DependencyTree(scheduler).size)
        scheduler.execute(dir)
        assertEquals(listOf("a", "root"), log)
        // The optional field was cleared before the build rather than the task being silently
        // skipped.
        assertNull(root.optional)
        assertEquals(
            """
            root (step)
            ├─── a (step)
            ├─── ✘ off  [not here] (step)
            ╰─── ✘ opt  [Disabled by the configuration key x] (step)

            4 unique tasks.
            """.trimIndent(), scheduler.drawDependencyTree().toString().lines().joinToString("\n") { it.trimEnd() })

        // An unavailable root can't be skipped, so the scheduler throws instead.
        assertFailsWith<BuildSystemScheduler.TaskUnavailable> { BuildSystemScheduler(off).execute(dir) }
    }

    @Test
    fun `a cached task is built once, then loaded, and rebuilt on rerun`() {
        fun run(vararg rerun: String) = BuildSystemScheduler(download("hello")).let { scheduler ->
            scheduler.rerunTasks = rerun.toList()
            val file = scheduler.execute(dir) as Path
            assertEquals("hello" to "download", file.readText() to file.fileName.toString())
            // The number of cache misses this run had: 1 means built, 0 means loaded from the
            // entry a previous run left.
            scheduler.cacheMisses.size
        }
        // First run misses, the second hits the same key, and `all` forces a rebuild.
        assertEquals(listOf(1, 0, 1), listOf(run(), run(), run("all")))
    }

    @Test
    fun `a download keeps the URL's file name and falls back to a mirror`() {
        // Port 0 picks a free port; only the mirror path answers 200, so the primary URL gets a
        // 404 and fails.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val found = exchange.requestURI.path == "/mirror/app.zip"
                val body = (if (found) "zip bytes" else "not found").toByteArray()
                exchange.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val task = DownloadTask(context, URI("$base/primary/app.zip"), listOf(URI("$base/mirror/app.zip")))
            val file = BuildSystemScheduler(task).execute(dir) as Path
            // The name comes from the primary URL even though the mirror served the bytes.
            assertEquals("app.zip" to "zip bytes", file.fileName.toString() to file.readText())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `executeAndGet copies the result out, STOP refuses an existing output, HARD_REPLACE replaces it, SAFE_REPLACE only if unchanged`() {
        val out = dir / "out"
        BuildSystemScheduler(download("one")).executeAndGet(out)
        assertEquals("one", (out / "download").readText())

        assertFailsWith<BuildSystemScheduler.OutputPathExists> {
            BuildSystemScheduler(download("two")).executeAndGet(out, BuildSystemScheduler.OverwriteMode.STOP)
        }
        (out / "stray").writeText("left over")
        BuildSystemScheduler(download("two")).executeAndGet(out, BuildSystemScheduler.OverwriteMode.HARD_REPLACE)
        assertEquals("two", (out / "download").readText())
        // The stray file is gone, so the output was replaced as a whole rather than merged.
        assertTrue(!(out / "stray").exists())

        // SAFE_REPLACE replaces only an output left as it was written.
        BuildSystemScheduler(download("three")).executeAndGet(out, BuildSystemScheduler.OverwriteMode.SAFE_REPLACE)
        assertEquals("three", (out / "download").readText())
        (out / "download").writeText("edited")
        // The edited file no longer matches what was written, so SAFE_REPLACE refuses.
        assertFailsWith<BuildSystemScheduler.OutputPathWasChanged> {
            BuildSystemScheduler(download("four")).executeAndGet(out, BuildSystemScheduler.OverwriteMode.SAFE_REPLACE)
        }
    }

    @Test
    fun `a failing task surfaces as a user error naming it`() {
        val e = assertFailsWith<UserError> { BuildSystemScheduler(Step("root", Step("broken"))).execute(dir.createDirectories()) }
        // The message joins a prefix, the failing task's display name and the cause's message.
        assertEquals("Task failed: broken: no input", e.message)
    }
}
