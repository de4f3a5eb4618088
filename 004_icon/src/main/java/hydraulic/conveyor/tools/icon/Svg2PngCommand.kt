/*
 * Command-line form of Svg2Png. It takes an .svg path and an optional list of sizes, fills in
 * default sizes and the file-name prefix, and parses the file into a DOM. It then calls
 * renderDocument, writing all outputs into the input file's directory and returning 0 on success.
 */
package hydraulic.conveyor.tools.icon

import hydraulic.utils.error.UserError
import java.nio.file.Path
import java.util.concurrent.Callable
import kotlin.io.path.readText
import org.apache.batik.anim.dom.SAXSVGDocumentFactory
import org.apache.batik.dom.util.SAXIOException
import org.apache.batik.util.XMLResourceDescriptor
import picocli.CommandLine.Command
import picocli.CommandLine.Parameters
import java.io.StringReader

/**
 * Parses SVG text with Batik's SAX-based factory; the fixed first argument stands in for a
 * document URI, since the text does not come from a location.
 */
fun toSVGDOM(string: String): org.w3c.dom.Document {
    val parser = XMLResourceDescriptor.getXMLParserClassName()
    val f = SAXSVGDocumentFactory(parser)
    return f.createSVGDocument("nothing", StringReader(string))
}

@Command(
    name = "svg2png",
    description = ["Renders the given icon SVG to PNGs, on square/rounded rectangle backgrounds."]
)
class Svg2PngCommand : Svg2Png(), Callable<Int>
{
    @Parameters(index = "0")
    lateinit var path: Path  // Not Optional.

    /**
     * Example: "16,32,64" becomes [16, 32, 64].
     */
    @Parameters(index = "1", split = ",")
    var sizes: List<Int> = listOf()  // Optional.

    override fun call(): Int {
        if (sizes.isEmpty())
            sizes = defaultImageSizes
        // Making the path absolute ensures path.parent is non-null for a bare file name such as
        // "icon.svg".
        path = path.toAbsolutePath()
        // The check ignores case, and so does dropping the extension: "Icon.SVG" gives "Icon".
        UserError.verify(path.fileName.toString().lowercase().endsWith(".svg"), "Input must be a .svg file.")
        if (prefix == null)
            prefix = path.fileName.toString().dropLast(".svg".length)

        val svg = try {
            toSVGDOM(path.readText().replace("-inkscape-font-specification", "inkscape-font-specification"))
        } catch (e: UserError) {
            throw e
        } catch (e: SAXIOException) {
            throw UserError("Invalid SVG file: $path", e)
        }
        renderDocument(svg, path.parent, sizes)

        return 0
    }
}
