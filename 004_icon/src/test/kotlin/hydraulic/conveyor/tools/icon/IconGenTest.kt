/*
 * Drives the icon-gen commands through IconGenApplication.test and through the ToolProvider named
 * icon-gen, then checks the files written into a fresh temporary directory. It covers generate's
 * square and rounded sets, svg2png at the default or given sizes, and resample to requested sizes.
 * It also checks the exit codes 0, 1 and 2, and that bad inputs raise UserError and leave the
 * directory as it was.
 */
package hydraulic.conveyor.tools.icon

import hydraulic.utils.error.UserError
import org.junit.jupiter.api.io.TempDir
import java.awt.image.BufferedImage
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.file.Path
import java.util.spi.ToolProvider
import javax.imageio.ImageIO
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class IconGenTest {
    @TempDir
    lateinit var dir: Path

    private val circle = """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 10 10"><circle cx="5" cy="5" r="4"/></svg>"""

    /**
     * Reads a PNG, asserts that it is square, and returns its side length.
     */
    private fun widthOf(path: Path) = ImageIO.read(path.toFile()).run { assertEquals(width, height); width }

    /**
     * Writes a blank square PNG. The default type has alpha, and TYPE_INT_RGB gives an opaque one.
     */
    private fun writeSquare(name: String, size: Int, type: Int = BufferedImage.TYPE_INT_ARGB) =
        ImageIO.write(BufferedImage(size, size, type), "png", dir.resolve(name).toFile())

    @Test
    fun `generate writes square and rounded sets at the default sizes`() {
        IconGenApplication.test("generate", "AB", "-o", "$dir")
        for (style in listOf("square", "rounded")) {
            for (size in defaultImageSizes) assertEquals(size, widthOf(dir.resolve("icon-$style-$size.png")))
            assertTrue(dir.resolve("icon-$style.svg").toFile().isFile)
        }
        // Two styles, each with one PNG per default size plus one SVG, make 20 entries; this holds
        // only if defaultImageSizes has nine entries.
        assertEquals(20, dir.listDirectoryEntries().size)

        // The style is matched without regard to case, as the help gives it.
        IconGenApplication.test("generate", "A", "-s", "square", "-o", "${dir.resolve("one")}")
        // The nine square PNGs plus the square SVG make 10. The pattern counts only icon-square
        // files in the new subdirectory.
        assertEquals(10, dir.resolve("one").listDirectoryEntries("icon-square*").size)
    }

    @Test
    fun `svg2png renders each default size next to the SVG`() {
        dir.resolve("logo.svg").writeText(circle)
        // With no sizes given, svg2png writes logo-<size>.png beside the input for every default
        // size.
        IconGenApplication.test("svg2png", "${dir.resolve("logo.svg")}")
        for (size in defaultImageSizes) assertEquals(size, widthOf(dir.resolve("logo-$size.png")))
    }

    @Test
    fun `resample scales the square images to each requested size`() {
        writeSquare("a.png", 64)
        writeSquare("b.png", 256)
        // The sizes include 100, which neither input has, and 32, which is below both. Outputs are
        // named <prefix>-<n>x<n>.png under out/, which the test does not create first.
        IconGenApplication.test("resample", "$dir", "--sizes", "32,100,256", "--output-prefix", "${dir.resolve("out/app")}")
        for (size in listOf(32, 100, 256)) assertEquals(size, widthOf(dir.resolve("out/app-${size}x$size.png")))
    }

    @Test
    fun `the icon-gen tool provider runs commands and returns their exit codes`() {
        // This fails unless a tool provider named icon-gen is registered.
        val tool = ToolProvider.findFirst("icon-gen").orElseThrow()
        dir.resolve("logo.svg").writeText(circle)
        val err = StringWriter()
        // Standard output is discarded, and standard error goes to err with auto-flush, so the
        // message can be read straight after the call.
        fun run(vararg args: String) = tool.run(PrintWriter(StringWriter()), PrintWriter(err, true), *args)

        // An explicit size writes only that size.
        assertEquals(0, run("svg2png", "${dir.resolve("logo.svg")}", "24"))
        assertEquals(24, widthOf(dir.resolve("logo-24.png")))
        // A UserError is shown as its message alone; a usage error gives 2.
        assertEquals(1, run("svg2png", "${dir.resolve("logo.txt")}"))
        assertEquals("Input must be a .svg file.", err.toString().trim())
        // No arguments at all is a usage error.
        assertEquals(2, run())
    }

    @Test
    fun `bad inputs are user errors`() {
        dir.resolve("broken.svg").writeText("<svg")
        dir.resolve("logo.txt").writeText(circle)
        writeSquare("opaque.png", 64, BufferedImage.TYPE_INT_RGB)
        ImageIO.write(BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", dir.resolve("wide.png").toFile())
        // Each case pairs the command arguments with the start of the message that the UserError
        // must have.
        for ((args, message) in listOf(
            listOf("svg2png", "${dir.resolve("broken.svg")}") to "Invalid SVG file",
            listOf("resample", "$dir") to "Couldn't find a square image usable for resampling.",
        )) {
            // The resample case finds no candidate, because the folder's PNGs are either opaque or
            // not square.
            val e = assertFailsWith<UserError> { IconGenApplication.test(*args.toTypedArray()) }
            assertTrue(e.message!!.startsWith(message), e.message)
        }
        // The failed commands wrote nothing, so only the four inputs remain.
        assertEquals(listOf("broken.svg", "logo.txt", "opaque.png", "wide.png"), dir.listDirectoryEntries().map { it.name }.sorted())
    }
}
