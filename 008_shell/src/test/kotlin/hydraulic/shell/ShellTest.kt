package hydraulic.shell

import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.error.UserError
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.jar.Attributes
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import kotlin.concurrent.thread
import kotlin.io.path.*
import kotlin.test.*
import com.sprylab.xar.writer.XarPacker
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Main class of the jar built by the in-JVM test: prints its arguments. */
object JarMain {
    /** Counted down when the jar starts; the jar waits for [othersPrinted] before it prints. */
    val started = CountDownLatch(1)
    val othersPrinted = CountDownLatch(1)

    @JvmStatic
    fun main(args: Array<String>) {
        started.countDown()
        othersPrinted.await()
        println("jar says ${args.joinToString(" ")}")
    }
}

class ShellTest {
    @TempDir
    lateinit var tmp: Path

    @Test
    fun `paths and cd`() = Shell.at(tmp).use { sh ->
        assertEquals(tmp / "a/b", sh.cd("a/b"))
        assertEquals(tmp / "a/b", sh.dir())
        assertEquals(tmp / "a/c", sh.path("../c"))
        assertEquals(Path.of(System.getProperty("user.home"), "x"), sh.path("~/x"))
        val inner = sh.cd(tmp) { sh.mkdir("m"); sh.dir() }
        assertEquals(tmp, inner)
        assertEquals(tmp / "a/b", sh.dir(), "cd with a block restores the old dir")
        val t = sh.mktmp()
        assertTrue(sh.exists(t))
        assertFailsWith<ExtendedNoSuchFileException> { sh.assertExists("nope", "the test needs it") }
        sh.close()
        assertFalse(t.exists(), "close deletes mktmp dirs")
    }

    @Test
    fun `commands with redirects`() = with(Shell.at(tmp)) {
        assertEquals("hello", "echo hello >return:string"())
        assertEquals("1 x", "A=1 sh -c 'echo \$A x' >return:string"())
        assertEquals(listOf("a", "b"), "printf 'a\\nb\\n'".exec<List<String>>())
        assertEquals("a\nb\n", "printf 'a\\nb\\n'".exec<String>(), "multi-line output keeps its trailing newline")
        val script = """
            # a comment
            echo one \
              two >out.txt
            echo three >>out.txt
        """
        script()
        assertEquals("one two\nthree\n", read("out.txt"))
        val lines = ArrayList<String>()
        val err = StringBuilder()
        "sh -c 'echo out; echo err >&2' >arg:1 2>arg:2"(lines, err)
        assertEquals(listOf("out"), lines)
        assertEquals("err\n", err.toString())
        err.clear()
        assertTimeoutPreemptively(Duration.ofSeconds(30)) { "sh -c 'head -c 200000 /dev/zero; echo done >&2' 2>arg:1"(err) }
        assertEquals("done\n", err.toString(), "stdout is drained when only stderr is redirected")
        assertEquals(listOf(tmp.fileSystem.getPath("/bin/sh")), which("/bin/sh"))
    }

    @Test
    fun `in-JVM tools and jars`() = with(Shell.at(tmp)) {
        assertTrue(("jar --version >return:string"() as String).startsWith("jar"))
        val manifest = Manifest().apply {
            mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
            mainAttributes[Attributes.Name.MAIN_CLASS] = JarMain::class.java.name
        }
        JarOutputStream((tmp / "tool.jar").outputStream(), manifest).close()
        // What another thread prints while the jar runs isn't the jar's output.
        thread { JarMain.started.await(); println("not the jar"); JarMain.othersPrinted.countDown() }
        assertEquals("jar says a b", "tool.jar a b >return:string"())
        val console = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(console, true))
        try {
            "jar --version"()
            // The tool's thread ends after its exit code is reported: a close there would come after the call.
            Thread.getAllStackTraces().keys.filter { it.name == "tool jar" }.forEach { it.join() }
            println("still open")
        } finally {
            System.setOut(stdout)
        }
        val lines = console.toString().lines()
        assertTrue(lines.any { it.startsWith("jar ") })
        assertEquals(listOf("still open", ""), lines.takeLast(2), "the console stays open after an in-JVM tool wrote to it")
    }

    @Test
    fun `a failing command reports its stderr`() = with(Shell.at(tmp)) {
        val e = assertFailsWith<SubprocessFailed> { "sh -c 'echo oops >&2; exit 3'"() }
        assertEquals(3, e.exitCode)
        assertEquals(listOf("oops"), e.stderrLines)
        assertTrue(e.message!!.endsWith("exit code 3\noops"))
    }

    @Test
    fun `file operations`() = with(Shell.at(tmp)) {
        write("src/a.txt", "alpha")
        write("src/sub/b.log", listOf("x", "y"))
        write("src/sub/c.txt", "ü".repeat(700_000).toByteArray())
        assertEquals("alpha\n", read("src/a.txt"))
        assertEquals(listOf("x", "y"), readLines("src/sub/b.log"))
        copyOptions.remapSpec = RemapSpec("sub/ -> lib/\n-sub/*.log")
        cp("src", "dst")
        assertEquals(setOf("a.txt", "lib/c.txt"), findAsStringPaths("**", "dst").toSet(), "the .log file is excluded")
        copyOptions.remapSpec = null
        cp(path("src/a.txt"), "into/")
        assertTrue(exists("into/a.txt"))
        mkdir("merge/sub")
        write("merge/sub/old.txt", "old")
        mv("src", "merge")
        assertEquals(listOf("a.txt", "sub/b.log", "sub/c.txt", "sub/old.txt"), findAsStringPaths("**", "merge").sorted())
        assertFalse(exists("src"))
        edit("merge/sub/c.txt") { replace(0, 1, "u") }
        assertEquals("u" + "ü".repeat(699_999), read("merge/sub/c.txt"), "edit keeps characters across read chunks")
        sed("merge/a.txt", "al(p)ha") { "be${groupValues[1]}" }
        assertEquals("bep\n", read("merge/a.txt"))
        assertEquals(listOf("a.txt"), ls("merge/*.txt").map { it.name })
        symLink("a.txt", "merge/link")
        assertEquals("bep\n", read("merge/link"))
        hardLink("merge/a.txt", "hard.txt")
        assertEquals(2, Files.getAttribute(path("hard.txt"), "unix:nlink"))
        assertTrue(touch("t/new").exists())
        rm("merge/*.txt")
        assertFalse(exists("merge/a.txt"))
        rm("merge")
        assertFalse(exists("merge"))
        assertTrue(exists("hard.txt"))
    }

    @Test
    fun `a failed cp has stopped copying when it throws`() = with(Shell.at(tmp)) {
        for (d in 0 until 20) {
            for (f in 0 until 100) write("big/d$d/f$f", "x")
            symLink(path("nowhere"), path("big/d$d/broken"))
        }
        symLinkFollowing = Shell.SymlinkFollowing.FOLLOW_EXTERNAL
        assertFailsWith<NoSuchFileException> { cp("big", "copy") }
        assertEquals(2000, findAsStringPaths("**", "copy").size, "the other files were all copied before cp threw")
    }

    @Test
    fun `links in a cycle are followed once each`() = with(Shell.at(tmp)) {
        mkdir("tree")
        symLink("b", "tree/a")
        symLink("a", "tree/b")
        assertTimeoutPreemptively(Duration.ofSeconds(30)) {
            assertEquals(tmp / "tree/a", path("tree/a"), "a cycle of links ends where it repeats")
            symLinkFollowing = Shell.SymlinkFollowing.FOLLOW_EXTERNAL
            cp("tree", "copy")
        }
        assertEquals(Path.of("b"), (tmp / "copy/a").readSymbolicLink())
    }

    @Test
    fun `rm deletes a read-only tree but not what its links point to`() = with(Shell.at(tmp)) {
        write("outside.txt", "keep")
        write("ro/d/f.txt", "x")
        symLink(path("outside.txt"), path("ro/d/link"))
        symLinkFollowing = Shell.SymlinkFollowing.FOLLOW_EXTERNAL
        chmod("ro", "a-w", "a-w")
        assertEquals("r-xr-xr-x", permissionsAsString("ro/d"))
        rm("ro")
        assertFalse(exists("ro"))
        assertEquals("keep\n", read("outside.txt"))
    }

    @Test
    fun `archives round trip`() = with(Shell.at(tmp)) {
        write("tree/top/a.txt", "a")
        write("tree/top/bin/run", "#!/bin/sh")
        chmod("tree/top/bin/run", "755")
        symLink("bin/run", "tree/top/run-link")
        for (name in listOf("t.zip", "t.tar", "t.tar.gz", "t.tar.bz2", "t.tar.xz", "t.tar.zstd")) {
            archive(path("tree"), name)
            val out = path("out-$name")
            extractOptions.skipSingleRoot = true
            extract(path(name), out)
            assertEquals("a\n", read(out / "a.txt"), name)
            assertEquals("rwxr-xr-x", permissionsAsString(out / "bin/run"), name)
            assertEquals(Path.of("bin/run"), (out / "run-link").readSymbolicLink(), name)
        }
        XarPacker(path("t.xar").toFile()).apply { addDirectory(path("tree").toFile(), false, null) }.write()
        extract(path("t.xar"), path("out-xar"))
        assertEquals("a\n", read("out-xar/a.txt"))
        extractOptions.skipSingleRoot = false
        extractOptions.remapSpec = RemapSpec("-top/bin/")
        extract("t.tar.gz", "remapped")
        assertEquals(listOf("top/a.txt", "top/run-link"), findAsStringPaths("**", "remapped").sorted())
    }

    @Test
    fun `extract refuses entries that leave the destination`() = with(Shell.at(tmp)) {
        write("notarchive.tar", "plain text")
        assertFailsWith<UserError> { extract("notarchive.tar", "out2") }
        for (bad in listOf("../evil.txt", "a/../../evil.txt")) {
            ZipArchiveOutputStream(path("bad.zip")).use { zip ->
                zip.putArchiveEntry(ZipArchiveEntry(bad))
                zip.write("x".toByteArray())
                zip.closeArchiveEntry()
            }
            assertFailsWith<UserError> { extract(path("bad.zip"), path("out")) }
            assertFalse(exists("evil.txt"))
        }
    }

    @Test
    fun `hashes and fingerprints`() = with(Shell.at(tmp)) {
        write("d/f.txt", "abc")
        assertEquals("edeaaff3f1774ad2888673770c6d64097e391bc362d7d6fb34982ddf0efd18cb", sha256("d/f.txt"))
        assertEquals("03cfd743661f07975fa2f1220c5194cbaff48451", hash("d/f.txt", "sha1"))
        val before = hash(path("d"), "fingerprint")
        assertEquals(before, hash(path("d"), "fingerprint"))
        write("d/f.txt", "abd")
        assertNotEquals(before, hash(path("d"), "fingerprint"))
        assertEquals("aGk=", base64("hi".toByteArray()))
        assertEquals("hi", String(base64("aGk=")))
    }

    @Test
    fun `tree, marks and xattrs`() = with(Shell.at(tmp)) {
        write("m/a.txt", "a")
        write("m/z/b.txt", "b")
        assertEquals("m\n+--- a.txt\n`--- z\n     `--- b.txt\n", tree("m").replace("\r\n", "\n"))
        assertFailsWith<Shell.NoSuchMarkException> { modifiedSinceMark("m", "built", false) }
        mark("m", "built", Shell.MarkType.CONTENT)
        assertTrue(marked("m", "built"))
        assertFalse(modifiedSinceMark("m", "built", false))
        write("m/z/b.txt", "changed")
        assertTrue(modifiedSinceMark("m", "built", true))
        assertFalse(modifiedSinceMark("m", "built", false), "update stores the new mark")
        xattr("m/a.txt", "note", "v")
        assertEquals("v", xattr("m/a.txt", "note"))
        xattr("m/a.txt", "note", null)
        assertNull(xattr("m/a.txt", "note"))
    }

    @Test
    fun `find, diff and patch`() = with(Shell.at(tmp)) {
        write("f/a.jar", "1")
        write("f/lib/b.jar", "2")
        write("f/.hidden.jar", "3")
        assertEquals(setOf(path("f/a.jar")), find("*.jar", path("f")))
        assertEquals(listOf("a.jar", "lib/b.jar"), findAsStringPaths("**.jar", "f"))
        write("old.txt", "a\nb\nc")
        write("new.txt", "a\nB\nc")
        write("p.diff", diff("old.txt", "new.txt"))
        assertEquals("a\nB\nc", patch(path("old.txt"), path("p.diff")))
        assertTrue(diffStrings("x\n", "y\n").contains("-x\n+y"))
    }

    @Test
    fun `chmod, permissions and du`() = with(Shell.at(tmp)) {
        write("p/f", ByteArray(1000))
        chmod("p/f", "640")
        assertEquals("rw-r-----", permissionsAsString("p/f"))
        chmod("p/f", "u+x,g=rw,o+r")
        assertEquals("rwxrw-r--", path("p/f").permissionsAsString)
        chmod("p", "rw-------", "rwx------")
        assertEquals("rwx------", permissionsAsString("p"))
        hardLink("p/f", "p/g")
        assertEquals(1000, du("p", hardLinkMode = Shell.HardLinkDiskUsageMode.ONCE) - du(path("p"), { !it.isRegularFile() }))
        assertEquals(2000, du("p", { it.isRegularFile() }, Shell.HardLinkDiskUsageMode.INCLUDED))
    }
}
