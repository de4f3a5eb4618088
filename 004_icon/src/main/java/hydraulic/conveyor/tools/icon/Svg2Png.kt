/*
 * Renders an SVG icon to square PNGs at several sizes, optionally first placing it on a gradient
 * background taken from a bundled template. renderDocument is the entry point. It checks the
 * options, resolves the gradient into two colors, and, when a gradient is present, builds a
 * composite document with adaptTemplate and saves it as an SVG. It then passes either that
 * composite or the untouched input to render once per size. The prefix option must be set before
 * rendering, because every output file name is built from it.
 */
package hydraulic.conveyor.tools.icon

import com.github.ajalt.colormath.Color
import com.github.ajalt.colormath.formatCssString
import com.github.ajalt.colormath.model.RGB
import com.github.ajalt.colormath.parse
import hydraulic.utils.error.UserError
import java.io.StringWriter
import java.nio.file.Path
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlin.io.path.outputStream
import kotlin.io.path.writeText
import org.apache.batik.transcoder.SVGAbstractTranscoder
import org.apache.batik.transcoder.TranscoderInput
import org.apache.batik.transcoder.TranscoderOutput
import org.apache.batik.transcoder.image.PNGTranscoder
import org.tinylog.kotlin.Logger
import org.w3c.dom.Element
import org.w3c.dom.NodeList
import picocli.CommandLine.Option

open class Svg2Png() : BaseFlags() {
    @Option(
        names = ["--output-prefix"],
        description = ["The prefix used for output file names."]
    )
    /**
     * Used for both "$prefix.svg" and "$prefix-$size.png"; renderDocument dereferences it with !!,
     * so it must be non-null before rendering.
     */
    var prefix: String? = null

    @Option(
        names = ["--rounded"],
        description = ["If specified, the icon will be rendered onto a rounded rectangle compliant with the Apple icon guidelines. The rectangle will be filled with the --gradient, which must be specified."]
    )
    var rounded = false

    @Option(
        names = ["--fill"],
        description = ["If specified, the SVG will have a fill style added to the root. Useful for re-coloring solid SVGs."]
    )
    var fill: String? = null

    @Option(
        names = ["--rescale"],
        description = ["A percentage by which to rescale the SVG, defaults to 90%% of original size. This is useful if the SVG doesn't have any space around the edges but needs it, or if the SVG would otherwise be too small to fill the view box."]
    )
    /**
     * Example: with 90 the icon gets width and height "90%" and x and y "5.0%", from (100 - 90) /
     * 2.0, which centres it in the template.
     */
    var rescalePercentage = 90

    fun renderString(svg: String, outputDir: Path, sizes: List<Int>) {
        renderDocument(toSVGDOM(svg), outputDir, sizes)
    }

    fun renderDocument(svg: org.w3c.dom.Document, outputDir: Path, sizes: List<Int>) {
        // Copied into a local so the null check below can smart-cast it; the gradient property
        // itself is not declared here.
        val gradient = gradient
        if (rounded) {
            UserError.verify(gradient != null, "If --rounded is specified then --gradient must also be specified.")
        }

        val renderedSvg = if (gradient != null) {
            // Parse the gradient, given either as two CSS colors or as one color to derive both stops from.
            val (topColor, bottomColor) = try {
                // Example: "#ff0000;#0000ff" gives the top color from components[0] and the bottom
                // from components[1]; any text after a second ';' is ignored.
                if (gradient.contains(';')) {
                    // Caller wants to specify an explicit gradient in the form 'topColor;bottomColor'.
                    val components = gradient.split(';')
                    Pair(Color.parse(components[0]), Color.parse(components[1]))
                } else {
                    // Else the caller specified a single color, but we want the top and bottom of the gradient.
                    // We construct that by creating a lighter (L=70) and a darker (L=30) HSLuv version of it.
                    val mainColor = Color.parse(gradient).toHSLuv()
                    val lighterLuv = mainColor.copy(l = 70f)
                    val darkerLuv = mainColor.copy(l = 30f)
                      Pair(lighterLuv.toSRGB(), darkerLuv.toSRGB())
                }
            } catch (e: IllegalArgumentException) {
                throw UserError("Failed to parse gradient", e)
            }
            // Both colors are converted to sRGB because parse can return other color models and
            // the HSLuv branch already yields sRGB.
            val composite = adaptTemplate(svg, topColor.toSRGB(), bottomColor.toSRGB(), rescalePercentage, fill, rounded)
            // The composite SVG is written only in the gradient case, next to the PNGs.
            val svgFile = outputDir.resolve("$prefix.svg")
            svgFile.writeText(composite.toXMLString())
            composite
        } else {
            svg
        }

        // One transcoder is shared by all sizes; render overwrites its width and height hints on
        // each call, so each size replaces the previous one.
        val transcoder = PNGTranscoder()

        traceElapsed("Rendering all icons") {
            for (size in sizes) {
                traceElapsed("Rendering ${size}x$size") {
                    render(outputDir, renderedSvg, transcoder, prefix!!, size)
                }
            }
        }
    }

    /**
     * Fills a fresh copy of the template rather than the caller's document. The template must
     * contain at least two stop elements and elements with ids "content", "flat" and "rounded";
     * otherwise the cast or one of the lookups fails.
     */
    private fun adaptTemplate(
        svg: org.w3c.dom.Document,
        stop1: RGB,
        stop2: RGB,
        rescalePercentage: Int,
        fill: String?,
        rounded: Boolean
    ): org.w3c.dom.Document {
        val doc: org.w3c.dom.Document = loadTemplateSVG()
        val stops = doc.getElementsByTagName("stop")
        fun alterStop(stops: NodeList, color: RGB, stopIndex: Int) {
            val stop = stops.item(stopIndex) as Element
            // Each stop gets its color as a fully opaque CSS style.
            val newStyle = color.formatCssString(legacyFormat = true)
            stop.setAttribute("style", "stop-color:$newStyle;stop-opacity:1;")
        }
        alterStop(stops, stop1, 0)
        alterStop(stops, stop2, 1)

        // A deep import gives the template document its own copy of the user's root element, so it
        // can be appended there and the input document stays unchanged.
        val userIcon = doc.importNode(svg.documentElement, true) as Element
        val offset: String = ((100 - rescalePercentage) / 2.0).toString() + "%"
        userIcon.setAttribute("x", offset)
        userIcon.setAttribute("y", offset)
        userIcon.setAttribute("width", rescalePercentage.toString() + "%")
        userIcon.setAttribute("height", rescalePercentage.toString() + "%")
        if (fill != null)
            // Overwrites any style attribute already on the user's root element.
            userIcon.setAttribute("style", "fill: " + fill)
        doc.getElementById("content").appendChild(userIcon)

        // Remove the background variant that isn't used.
        if (rounded) {
            val unusedBlock = doc.getElementById("flat")
            unusedBlock.parentNode.removeChild(unusedBlock)
        } else {
            val unusedBlock = doc.getElementById("rounded")
            unusedBlock.parentNode.removeChild(unusedBlock)
        }
        // The lambda form means the document is serialized only when trace logging is enabled.
        Logger.trace { "Modified XML is:\n\n${doc.toXMLString()}" }
        return doc
    }

    private fun loadTemplateSVG(): org.w3c.dom.Document {
        // The resource name has no leading slash, so it is resolved relative to this class's
        // package; !! fails if the resource is missing.
        val inputStream = javaClass.getResourceAsStream("rounded-square.svg")!!
        val text = inputStream.use {
            it.reader().readText()
        }
        return toSVGDOM(text)
    }

    private fun render(
        outputDir: Path,
        svg: org.w3c.dom.Document,
        transcoder: PNGTranscoder,
        prefix: String,
        size: Int
    ) {
        // Work on a copy so that each size starts from the same document.
        val dom = svg.cloneNode(true) as org.w3c.dom.Document
        val input = TranscoderInput(dom)

        transcoder.addTranscodingHint(PNGTranscoder.KEY_WIDTH, size.toFloat())
        transcoder.addTranscodingHint(PNGTranscoder.KEY_HEIGHT, size.toFloat())
        // Lets the SVG load files it references outside the document.
        transcoder.addTranscodingHint(SVGAbstractTranscoder.KEY_ALLOW_EXTERNAL_RESOURCES, true)

        // Example: prefix "app" and size 64 give "app-64.png" in outputDir.
        val outputFile = outputDir.resolve("$prefix-$size.png")
        outputFile.outputStream().buffered().use { stream ->
            transcoder.transcode(input, TranscoderOutput(stream))
        }
    }

    /**
     * Serializes the DOM with indentation, using the Xalan-specific property to set an indent of
     * two spaces.
     */
    private fun org.w3c.dom.Document.toXMLString(): String {
        val tf = TransformerFactory.newInstance()
        val transformer = tf.newTransformer()
        transformer.setOutputProperty(OutputKeys.INDENT, "yes")
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2")
        val writer = StringWriter()
        val output = StreamResult(writer)
        val source = DOMSource(this)
        transformer.transform(source, output)
        return writer.toString()
    }
}
