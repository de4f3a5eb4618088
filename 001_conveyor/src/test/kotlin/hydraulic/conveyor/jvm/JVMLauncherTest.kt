/*
 * Checks the launcher generator for JVM apps. A build file with a given `app.jvm` section is
 * loaded into a JVMConfigWrapper, together with a staging directory that holds two empty JARs.
 * JVMLauncher then writes an executable for one machine. The burned-in block after the fixed token
 * is parsed back and compared with the expected mode bits, offset, main class, JVM options and
 * constant app arguments. A second test expects a JVM flag among the constant app arguments to
 * raise a UserError that names it.
 */
package hydraulic.conveyor.jvm

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.loadAppConfig
import hydraulic.conveyor.app.findTokenSliceInBuffer
import hydraulic.conveyor.config.models.JVMConfigWrapper
import hydraulic.utils.error.UserError
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.isExecutable
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class JVMLauncherTest {
    @TempDir
    lateinit var dir: Path

    /** The JVM config of a build file with the given `app.jvm` section, loaded as the `conveyor` command loads it. */
    private fun wrapper(jvm: String): JVMConfigWrapper {
        val file = Files.writeString(dir.resolve("conveyor.conf"), """
            conveyor.compatibility-level = ${Conveyor.COMPATIBILITY_LEVEL}
            app { inputs = [ "myapp-1.0.jar" ], vcs-url = "https://github.com/example/myapp", jvm { $jvm } }
        """)
        val staging = dir.resolve("staging").createDirectories()
        // The JARs are created in reverse order, yet the tests expect the class path to list a.jar
        // before b.jar.
        listOf("b.jar", "a.jar").forEach { staging.resolve(it).createFile() }
        return JVMConfigWrapper(staging, Runtime.version(), emptyList(), loadAppConfig(file, dir).jvm)
    }

    /** The burned-in block of [launcher]: mode, offset, main class, flags, constant app arguments. */
    private fun burnedIn(launcher: Path): List<Any> {
        val block = ByteBuffer.wrap(Files.readAllBytes(launcher)).findTokenSliceInBuffer(
            "BURNED_IN_DATA 126fc1c4b3158f8597fb902a2820cd154dba343403648f4038277c79f8345e70", 16384)
        // Reads bytes up to a zero byte, consumes the zero but drops it, and decodes the rest as
        // UTF-8.
        fun string() = generateSequence { block.get().takeIf { it != 0.toByte() } }.toList().toByteArray().decodeToString()
        // A list is a one-byte count followed by that many zero-terminated strings.
        fun strings() = List(block.get().toInt()) { string() }
        // The fields are read in this fixed order: a one-byte mode, an int offset, the main class,
        // the options list, then the app arguments list.
        return listOf(block.get().toInt(), block.getInt(), string(), strings(), strings())
    }

    @Test
    fun `a launcher holds the main class and options for its machine after the token`() {
        val config = wrapper("""
            gui = com.example.Main
            options = [ "-Xmx1g" ]
            windows.options = [ "-Dwin=1" ]
            file-encoding = UTF-8
            constant-app-arguments = [ "--fast" ]
        """)
        val out = dir.resolve("out").createDirectories()
        // On Linux AMD64 in console mode, and not as a native image, the expected mode is CONSOLE
        // plus OVERRIDE_APPDATA_ENV, and ':' separates class path entries.
        JVMLauncher("myapp", Machine.LINUX_AMD64, config.gui, consoleMode = true).generate(out, config, isNativeImage = false)
        assertTrue(out.resolve("myapp").isExecutable())
        assertEquals(listOf(JVMSettingsCalculation.CONSOLE or JVMSettingsCalculation.OVERRIDE_APPDATA_ENV, 0, "com.example.Main",
            listOf("-Xmx1g", "-Dfile.encoding=UTF-8", "-Djava.class.path=a.jar:b.jar"), listOf("--fast")), burnedIn(out.resolve("myapp")))

        // For Windows the test expects windows.options after the common options, ';' as the class
        // path separator, and bits for native image and aggressive updates; the expected mode has
        // no bit for blockCodeInjection.
        JVMLauncher("myapp.exe", Machine.WINDOWS_AMD64, config.gui, blockCodeInjection = true, aggressiveUpdates = true)
            .generate(out, config, isNativeImage = true)
        assertEquals(listOf(JVMSettingsCalculation.AGGRESSIVE_UPDATES or JVMSettingsCalculation.OVERRIDE_APPDATA_ENV or JVMSettingsCalculation.NATIVE_IMAGE,
            0, "com.example.Main", listOf("-Xmx1g", "-Dwin=1", "-Dfile.encoding=UTF-8", "-Djava.class.path=a.jar;b.jar"), listOf("--fast")),
            burnedIn(out.resolve("myapp.exe")))
    }

    @Test
    fun `a JVM flag among the constant app arguments is refused`() {
        val config = wrapper("""gui = com.example.Main, constant-app-arguments = [ "--fast", "-Xmx2g" ]""")
        val e = assertFailsWith<UserError> { JVMLauncher("myapp", Machine.LINUX_AMD64, config.gui).generate(dir, config, false) }
        // The message must quote the offending flag; it is passed as the assertion text so a
        // failure shows it.
        assertTrue("'-Xmx2g'" in e.message!!, e.message)
    }
}
