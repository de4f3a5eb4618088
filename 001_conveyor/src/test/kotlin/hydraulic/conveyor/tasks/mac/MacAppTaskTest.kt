/*
 * Builds Mac app bundles through the command-line entry point and inspects what is written. make
 * compiles a one-class app and packs it as app.jar with an entry point. It then writes an SVG icon
 * and a build file that takes the running JDK as the runtime, and runs mac-app into out. run puts
 * extra arguments before `make`, and the tests use them to override config keys with -K. The tests
 * read back the launcher's burned-in settings and CPU type, Info.plist, the ICNS images and
 * PkgInfo. They also check the added libconveyor load command and the errors for missing icons, an
 * unsigned Apple Silicon build and a too-low minimum macOS version.
 */
package hydraulic.conveyor.tasks.mac

import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.app.ConveyorApplication
import hydraulic.conveyor.app.findTokenSliceInBuffer
import hydraulic.conveyor.mac.macho.MachO
import hydraulic.utils.error.UserError
import io.kaitai.struct.RandomAccessFileKaitaiStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import javax.tools.ToolProvider
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** `make mac-app` on a small JVM app with this machine's JDK, packaged for Intel and Apple Silicon Macs. */
class MacAppTaskTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Extra arguments go before `make`, so options such as -K apply to this run; later runs write
     * to the same out directory with overwrite set to hard_replace.
     */
    private fun run(vararg args: String) = ConveyorApplication.test("--conf-dir", "$dir/conf", "--cache-dir", "$dir/cache",
        "-f", "$dir/conveyor.conf", *args, "make", "mac-app", "-o", "$dir/out", "--overwrite=hard_replace")

    private fun writeIcon() = dir.resolve("icon.svg").writeText("""<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 10 10"><circle cx="5" cy="5" r="4" fill="red"/></svg>""")

    private fun make(machine: String) {
        val src = dir.resolve("src/com/example/Main.java").also { it.parent.createDirectories() }
        src.writeText("package com.example; public class Main { public static void main(String[] args) { System.out.println(\"hi\"); } }")
        // The compiler must return 0.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", "$dir/classes", "$src"))
        // The `cfe` flags write a manifest that names com.example.Main as the entry point.
        java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err, "cfe", "$dir/app.jar", "com.example.Main", "-C", "$dir/classes", ".")
        writeIcon()
        val jdk = Path.of(System.getProperty("java.home")).toRealPath()
        dir.resolve("conveyor.conf").writeText("""
            conveyor.compatibility-level = ${Conveyor.COMPATIBILITY_LEVEL}
            app {
                display-name = "Hello World", fsname = hello, version = 1.2, rdns-name = com.example.hello, site.base-url = "https://example.com/"
                machines = [ $machine ], inputs = [ app.jar ], icons = [ icon.svg ]
                // A Debian JDK's src.zip is a dangling link.
                jvm { $machine.inputs = [ { from = "$jdk", remap = [ "-**/src.zip" ] } ], options = [ "-Xmx1g" ] }
            }
        """.trimIndent())
        run()
    }

    @Test
    fun `an Intel Mac app bundle holds the launcher, Info plist, icons, JARs and runtime`() {
        make("mac.amd64")
        val contents = dir.resolve("out/Hello World.app/Contents")

        val exe = contents.resolve("MacOS/Hello World")
        val burnedIn = ByteBuffer.wrap(exe.readBytes()).findTokenSliceInBuffer("BURNED_IN_DATA 126fc1c4b3158f8597fb902a2820cd154dba343403648f4038277c79f8345e70", 16384)
        // Only the first 200 bytes after the token are decoded, which is enough for the substrings
        // checked; ISO-8859-1 keeps one char per byte whatever the content.
        val settings = String(ByteArray(200).also { burnedIn.get(it) }, Charsets.ISO_8859_1)
        assertTrue("com.example.Main" in settings && "-Xmx1g" in settings && "-Djava.class.path=app.jar" in settings, settings)
        // For mac.amd64 the Mach-O header's CPU type must be x86-64.
        RandomAccessFileKaitaiStream("$exe").use { assertEquals(MachO.CpuType.X86_64, MachO(it).header().cputype()) }

        // The plist is turned into a config, so its keys are read with getString.
        val plist = plistToConfigValue(contents.resolve("Info.plist")).toConfig()
        // 10.13 is the minimum version the test expects when none is configured.
        assertEquals(listOf("com.example.hello", "1.2", "Hello World", "10.13"),
            listOf("CFBundleIdentifier", "CFBundleShortVersionString", "CFBundleExecutable", "LSMinimumSystemVersion").map(plist::getString))

        // An ICNS file: "icns", its length, then per image its type, length and PNG.
        val icns = ByteBuffer.wrap(contents.resolve("Resources/app.icns").readBytes())
        // The length that follows the magic must equal the size of the whole file.
        assertEquals("icns" to icns.capacity(), String(ByteArray(4).also { icns.get(it) }) to icns.getInt())
        val images = buildMap {
            while (icns.hasRemaining()) {
                val type = String(ByteArray(4).also { icns.get(it) })
                // Each entry's length counts its own 8-byte type and length, hence minus 8 for the
                // PNG bytes.
                val png = ByteArray(icns.getInt() - 8).also { icns.get(it) }
                // Images are keyed by type with their decoded width as the value; a repeated type
                // would overwrite the earlier one.
                put(type, ImageIO.read(png.inputStream()).width)
            }
        }
        // Seven sizes from 16 to 1024 pixels are expected, each under its own type code.
        assertEquals(mapOf("icp4" to 16, "icp5" to 32, "icp6" to 64, "ic07" to 128, "ic08" to 256, "ic09" to 512, "ic10" to 1024), images)

        assertTrue(contents.resolve("Resources/app.jar").exists())
        assertTrue(contents.resolve("runtime/Contents/Home/lib/modules").exists(), "the linked runtime")
        assertEquals("APPL????", String(contents.resolve("PkgInfo").readBytes()))
        // Overriding app.icons with an empty list must make the task unavailable with this exact
        // message.
        assertEquals("Requested task 'mac-app' is unavailable: No icons are given: set app.icons to a list of SVG or PNG files.",
            assertFailsWith<UserError> { run("-K", "app.icons=[]") }.message)
    }

    @Test
    fun `an Apple Silicon app must be signed, so without signing the task is unavailable`() {
        // The build file sets no signing, so the aarch64 build is expected to fail with this
        // message.
        val e = assertFailsWith<UserError> { make("mac.aarch64") }
        assertEquals("Requested task 'mac-app' is unavailable: Disabled by the configuration key app.mac.sign", e.message)
    }

    @Test
    fun `a native app's Cocoa executable gets libconveyor, and must not need a newer macOS than the plist declares`() {
        val exe = dir.resolve("bundle/Contents/MacOS/Hello").also { it.parent.createDirectories() }
        // Copies the amd64 launcher binary from the test resources into a bundle layout under
        // bundle/.
        javaClass.getResourceAsStream("/launchers/mac/amd64/launcher")!!.use { Files.copy(it, exe) }
        writeIcon()
        dir.resolve("conveyor.conf").writeText("""
            conveyor.compatibility-level = ${Conveyor.COMPATIBILITY_LEVEL}
            app {
                display-name = Hello, fsname = hello, version = 1, rdns-name = com.example.hello, site.base-url = "https://example.com/"
                machines = [ mac.amd64 ], inputs = [ { from = bundle, to = "." } ], icons = [ "*.svg" ]
            }
        """.trimIndent())
        run()
        // Collects the dylib names of every LOAD_DYLIB command, in file order.
        val loads = RandomAccessFileKaitaiStream("$dir/out/Hello.app/Contents/MacOS/Hello").use { io ->
            MachO(io).loadCommands().filter { it.type() == MachO.LoadCommandType.LOAD_DYLIB }.map { (it.body() as MachO.DylibCommand).name() }
        }
        // libconveyor must be the last dylib loaded, referenced relative to the executable's
        // directory.
        assertEquals("@executable_path/../Frameworks/libconveyor.dylib", loads.last())
        assertTrue(dir.resolve("out/Hello.app/Contents/Frameworks/libconveyor.dylib").exists())

        // A minimum of 10.12 is below the executable's 10.13.0, so the run must fail and name the
        // file with its version.
        val e = assertFailsWith<UserError> { run("-K", "app.mac.info-plist.LSMinimumSystemVersion=10.12") }
        assertTrue("Required macOS version mismatch" in e.message!! && "• Contents/MacOS/Hello (10.13.0)" in e.message!!, e.message)
    }
}
