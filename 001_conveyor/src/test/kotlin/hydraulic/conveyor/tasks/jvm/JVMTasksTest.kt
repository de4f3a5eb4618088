/*
 * Runs the `processed-jars` and `jvm` make tasks end to end through the command-line entry point.
 * The inputs are JARs compiled during the test and the running JDK. make writes a build file for
 * the current machine and invokes one task, with its output in a directory named after the task.
 * jar compiles sources with debug info and packs them with optional extra files, such as the fake
 * native libraries that elf builds. The first test checks debug stripping, native library
 * filtering by CPU, jdeps results and module descriptors, then links an image and starts it. The
 * second test checks the errors for a missing JDK and for `detect` with nothing to scan.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import javax.tools.ToolProvider
import kotlin.io.path.createDirectories
import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** `make processed-jars` and `make jvm` on an app JAR, a modular JAR and this machine's JDK (which has jmods). */
class JVMTasksTest {
    companion object {
        /** One cache for all: the JDK is laid out once. */
        @JvmStatic @TempDir
        lateinit var cache: Path
    }

    @TempDir
    lateinit var dir: Path

    private val machine = Machine.current()
    /** This machine's JDK, less the source archive Debian's links to a file elsewhere. */
    private val jdk = """{ from = "${Path.of(System.getProperty("java.home")).toRealPath()}", remap = [ "-**/src.zip" ] }"""
    /**
     * This is any architecture other than the current one; it is used to build a native library
     * that processing is expected to drop.
     */
    private val otherCPU = CPUArchitectures.entries.first { it != machine.cpu }

    private fun make(task: String, app: String, jvm: String, modules: String = "detect") {
        // The jvm inputs key is scoped to this machine's OS and CPU, and `modules` defaults to
        // detect.
        dir.resolve("conveyor.conf").writeText("""
            conveyor.compatibility-level = ${Conveyor.COMPATIBILITY_LEVEL}
            app { display-name = Hello, fsname = hello, version = 1.0, rdns-name = com.example.hello, site.base-url = "https://example.com/", machines = [ "$machine" ]
              $app
              jvm { modules = [ $modules ], ${machine.os}.${machine.cpu}.inputs = [ $jvm ] }
            }
        """.trimIndent())
        // The conf directory is per test, the cache is shared, and the output goes to a directory
        // named after the task.
        ConveyorApplication.test("--conf-dir", "$dir/conf", "--cache-dir", "$cache", "-f", "${dir.resolve("conveyor.conf")}", "make", task, "-o", "$dir/$task")
    }

    /** A 64-bit little-endian Linux ELF header for [cpu]. */
    private fun elf(cpu: CPUArchitectures) = ByteArray(64).also {
        "\u007FELF".forEachIndexed { i, c -> it[i] = c.code.toByte() }
        it[4] = 2; it[5] = 1; it[6] = 1
        // Byte 18 is chosen from cpu, so the two calls in the first test give libraries marked for
        // different CPUs.
        it[18] = if (cpu == CPUArchitectures.AMD64) 0x3E else 0xB7.toByte()
    }

    /** Compiles [sources] (file name to text) with debug info into [jar], with the [extra] files. */
    private fun jar(jar: String, sources: Map<String, String>, extra: Map<String, ByteArray> = emptyMap()): Path {
        val src = dir.resolve("src-$jar")
        val files = sources.map { (name, text) -> src.resolve(name).also { it.parent.createDirectories(); it.writeText(text) }.toString() }
        val classes = dir.resolve("classes-$jar")
        // A compiler result of 0 means success; -g keeps the local variable tables, so the test
        // can later see them removed.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", "-d", "$classes", *files.toTypedArray()))
        extra.forEach { (name, bytes) -> classes.resolve(name).also { it.parent.createDirectories() }.writeBytes(bytes) }
        // The jar tool packs the whole classes directory, the extra files included.
        java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", "${dir.resolve(jar)}", "-C", "$classes", ".")
        return dir.resolve(jar)
    }

    @Test
    fun `processed JARs, the modules jdeps and the module descriptors name, and a linked JVM that runs`() {
        jar("app.jar", mapOf("com/example/Main.java" to """
            package com.example;
            public class Main { public static void main(String[] args) { int local = args.length; java.util.logging.Logger.getGlobal().info("" + local + javax.swing.JLabel.class); } }
        """), mapOf("native/$machine/libhere.so" to elf(machine.cpu as CPUArchitectures), "native/other/libother.so" to elf(otherCPU)))
        jar("lib.jar", mapOf("module-info.java" to "module com.example.lib { requires java.sql; }", "com/example/lib/Lib.java" to "package com.example.lib; public class Lib {}"))
        // A multi-release JAR whose module descriptor is under META-INF/versions/11.
        val mr = jar("mr.jar", mapOf("module-info.java" to "module com.example.mr {}", "com/example/mr/Mr.java" to "package com.example.mr; public class Mr {}"))
        // Rewrites mr.jar so the classes sit at the top level and module-info.class sits only in
        // the release-11 entries.
        java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", "$mr", "-C", "${dir.resolve("classes-mr.jar")}", "com",
            "--release", "11", "-C", "${dir.resolve("classes-mr.jar")}", "module-info.class")
        make("processed-jars", "inputs = [ app.jar, lib.jar, mr.jar ]", jdk)
        val out = dir.resolve("processed-jars")
        ZipFile(out.resolve("app.jar").toFile()).use { zip ->
            val main = String(zip.getInputStream(zip.getEntry("com/example/Main.class")).readAllBytes(), Charsets.ISO_8859_1)
            // Local variable tables are expected to be stripped while line number tables stay.
            assertFalse("LocalVariableTable" in main)
            assertTrue("LineNumberTable" in main)
            assertTrue(zip.getEntry("native/$machine/libhere.so") != null)
            // The library built for the other CPU is expected to be removed.
            assertEquals(null, zip.getEntry("native/other/libother.so"))
        }
        // The expected list is sorted: java.logging and java.desktop come from Main's references,
        // java.sql from lib's descriptor, and java.base is listed as well.
        assertEquals(listOf("java.base", "java.desktop", "java.logging", "java.sql"), out.resolve("required-jdk-modules.txt").readLines())
        // Only the JARs with a module descriptor are listed, each as its module name and file
        // name; app.jar has none.
        assertEquals("com.example.lib lib.jar\ncom.example.mr mr.jar", out.resolve("explicit-modules.txt").readText())
        assertTrue("com.example -> java.util.logging" in out.resolve("analysis/java.logging.txt").readText())

        // The modules list adds com.example.mr to detect, and the linked image is then expected to
        // contain it.
        make("jvm", "inputs = [ app.jar, lib.jar, mr.jar ]", jdk, "detect, com.example.mr")
        val jvm = dir.resolve("jvm")
        // Takes the quoted, space-separated value of the MODULES= line in the image's release
        // file.
        val modules = jvm.resolve("release").readLines().first { it.startsWith("MODULES=") }.split('"')[1].split(' ')
        assertTrue(modules.containsAll(listOf("java.desktop", "java.logging", "jdk.accessibility", "hydraulic.conveyor.launcher", "dev.hydraulic.conveyor.control", "com.example.mr")), "$modules")
        // Nothing in the app uses java.compiler, so the image must not contain it.
        assertFalse("java.compiler" in modules)
        // The image has no commands (--strip-native-commands): this JDK's `java` starts it as the app's launcher would.
        val java = Files.copy(Path.of(System.getProperty("java.home"), "bin/java"), jvm.resolve("bin").createDirectories().resolve("java"))
        val process = ProcessBuilder("$java", "-version").redirectErrorStream(true).start()
        val version = process.inputStream.bufferedReader().readText()
        // The output is read to its end before waiting, so the child cannot block on a full pipe;
        // the wait gives up after 60 seconds.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        assertEquals(0, process.exitValue(), version)
        // The version output must quote this JVM's java.version.
        assertTrue("\"${System.getProperty("java.version")}\"" in version, version)
    }

    @Test
    fun `no JDK among the inputs, and detect without JARs for jdeps to scan`() {
        jar("app.jar", mapOf("A.java" to "class A {}"))
        dir.resolve("notes.txt").writeText("not a JDK")
        // A text file given as the JDK input means no JDK is imported, so the jvm task fails with
        // this UserError.
        assertEquals("No JDK was imported, so cannot link.", assertFailsWith<UserError> { make("jvm", "inputs = [ app.jar ]", "notes.txt") }.message)

        // The JDK is given, but the only app input is not a JAR, so jdeps never runs.
        val e = assertFailsWith<Exception> { make("jvm", "inputs = [ notes.txt ]", jdk) }
        // Following causes until null leaves the innermost one, which carries the message.
        assertEquals("'detect' in modules list but jdeps wasn't run.", generateSequence<Throwable>(e) { it.cause }.last().message)
    }
}
