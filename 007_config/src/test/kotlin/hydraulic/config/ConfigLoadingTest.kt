/*
 * Tests the config loader and readers end to end. Each test writes a build file and a user
 * defaults file into a temporary directory, loads them through a fresh loader with override keys,
 * then reads the result through a small typed view. The checks cover the order of layers,
 * redaction, schema version rules, exec and missing includes, and type conversion and its
 * failures.
 */
package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class ConfigLoadingTest {
    @TempDir
    lateinit var dir: Path

    /**
     * The assertions below show appName read from `app-name` and _mainClass from `main-class`;
     * building a View fails with ConfigException.Missing when `app-name` is absent.
     */
    class View(config: Config) : BaseConfigView(config) {
        val appName by config.req<String>()
        val _mainClass by config.opt<String>()
        val threads by config.optOr(4)
        val unit by config.optOr(TimeUnit.SECONDS)
    }

    /**
     * A new loader per call, so settings changed with apply in one test never reach another.
     * `secret` and `internal` match keys the defaults file writes.
     */
    private fun loader(vararg keys: Pair<String, String>) = VersionedConfigFileLoader<View>().apply {
        extraKeys += keys
        keysToRedact += "secret"
        unimportantKeys += "internal"
    }

    /**
     * Passes `versions` identical converters, so the newest schema version the loader accepts is
     * `versions`. The defaults file is rewritten on every call.
     */
    private fun load(text: String, loader: VersionedConfigFileLoader<View> = loader(), versions: Int = 1): VersionedConfigFileLoader.Result<View> {
        val file = dir.resolve("build.conf").also { it.writeText(text) }
        dir.resolve("defaults.conf").writeText("app-name = from-defaults\nthreads = 2\nsecret = hunter2\ninternal.x = 1")
        return loader.load(List(versions) { { c, _ -> View(c) } }, file, dir.resolve("defaults.conf"))
    }

    @Test
    fun `build file over user defaults, -K over both, redacted and typed`() {
        // threads is 2 in the defaults file, 8 in the build file and "16" from extraKeys, so the
        // strongest layer gives 16. "[a, b]" starts with '[', so it is parsed as a HOCON list
        // rather than a string.
        val result = load("schema-version = 1\nthreads = 8\nunit = milliseconds\nmain-class = a.B", loader("threads" to "16", "list" to "[a, b]"))
        assertEquals("from-defaults", result.view.appName)
        assertEquals(16, result.view.threads)
        assertEquals("a.B", result.view._mainClass)
        assertEquals(listOf("a", "b"), result.config.getStringList("list"))
        assertEquals(TimeUnit.MILLISECONDS, result.view.unit)
        // Only the redacted copy hides the secret and drops `internal`; the full config keeps
        // both.
        assertEquals("hunter2", result.config.getString("secret"))
        assertEquals("<redacted>", result.redactedConfig.getString("secret"))
        assertEquals(false, result.redactedConfig.hasPath("internal"))
    }

    @Test
    fun `schema version rules`() {
        // No schema-version and addMissingSchemaVersion off; then version 3 is outside 1..2.
        assertFailsWith<VersionedConfigFileLoader.SchemaException> { load("a = 1") }
        assertFailsWith<VersionedConfigFileLoader.SchemaException> { load("schema-version = 3", versions = 2) }
        val l = loader().apply {
            addMissingSchemaVersion = true
            newKeys = { _, _ -> mapOf(2 to setOf("new-key")) }
        }
        // The missing version is filled with converters.size, here 2.
        assertEquals(2, load("a = 1", l, versions = 2).config.getInt("schema-version"))
        // new-key was added in version 2, but the file declares 1, and 2 > 1.
        val e = assertFailsWith<UsingKeyFromFutureSchemaException> { load("schema-version = 1\nnew-key = 1", l, versions = 2) }
        assertEquals(2, e.addedInVersion)
    }

    @Test
    fun `exec includes run, are ignored or refused when untrusted`() {
        // The command's output is parsed as HOCON, and that app-name wins over the defaults file.
        val text = "schema-version = 1\ninclude \"#!echo app-name = from-command\""
        assertEquals("from-command", load(text).view.appName)
        assertFailsWith<ExecIncluder.Disabled> { load(text, loader().apply { untrusted = true }) }
        val missing = mutableListOf<Exception>()
        // With a handler set, the missing include is reported once instead of failing the load.
        load("schema-version = 1\ninclude \"nowhere.conf\"", loader().apply { missingFileHandler = { missing += it } })
        assertEquals(1, missing.size)
    }

    @Test
    fun `readers convert types and report bad or missing values`() {
        val config = ConfigFactory.parseString("""
            list = [a, b, -a], map { x = [1, 2] }, path = "rel/file", n = oops, sub { app-name = s }
            pattern = "{A,B}{,.x}"
        """.trimIndent())
        // Read as [a, b, -a]; "-a" removes both itself and "a".
        assertEquals(listOf("b"), ConfigReaders.applyItemRemovalsPrefixedWith(config.read<List<String>>("list")!!, "-"))
        assertEquals(mapOf("x" to listOf(1, 2)), config.read<Map<String, List<Int>>>("map"))
        // A parsed string has no file origin, so the relative path is returned as written.
        assertEquals(Path.of("rel/file"), config.read<Path>("path"))
        assertEquals("s", config.read<View>("sub")!!.appName)
        assertEquals(listOf("A", "A.x", "B", "B.x"), config.getBraceExpandedStringList("pattern"))
        assertNull(config.read<String>("absent"))
        // WrongType is no IllegalArgumentException, so read passes it through rather than wrapping
        // it as BadValue.
        assertFailsWith<ConfigException.WrongType> { config.read<Int>("n") }
        assertFailsWith<ConfigException.Missing> { View(config) }
        // The view's own Missing error is unwrapped from InvocationTargetException.
        assertFailsWith<ConfigException.Missing> { ConfigFactory.parseString("sub {}").read<View>("sub") }
    }
}
