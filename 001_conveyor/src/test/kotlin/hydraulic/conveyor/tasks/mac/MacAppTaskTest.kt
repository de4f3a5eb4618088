package hydraulic.conveyor.tasks.mac

import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.app.ConveyorApplication
import java.nio.ByteBuffer
import java.nio.file.Path
import kotlin.io.path.readBytes
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class MacAppTaskTest {
    @TempDir
    lateinit var dir: Path

    private fun make(machine: String, vararg args: String) {
        dir.resolve("icon.svg").writeText("""<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 10 10"><circle cx="5" cy="5" r="4" fill="red"/></svg>""")
        dir.resolve("conveyor.conf").writeText("""
            conveyor.compatibility-level = ${Conveyor.COMPATIBILITY_LEVEL}
            app {
                display-name = "Hello", fsname = hello, version = 1.2, rdns-name = com.example.hello, site.base-url = "https://example.com/"
                machines = [ $machine ], icons = [ icon.svg ]
            }
        """.trimIndent())
        ConveyorApplication.test("--conf-dir", "$dir/conf", "--cache-dir", "$dir/cache", "-f", "$dir/conveyor.conf", "make", *args, "-o", "$dir/out")
    }

    @Test
    fun `apple icons`() {
        make("mac.amd64", "apple-icons")
        val icns = ByteBuffer.wrap(dir.resolve("out/app.icns").readBytes())
        assertEquals("icns", String(ByteArray(4).also { icns.get(it) }))
        assertEquals(icns.capacity(), icns.getInt())
    }
}
