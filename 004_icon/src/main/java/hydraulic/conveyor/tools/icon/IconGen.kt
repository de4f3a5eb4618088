/*
 * Defines the icon-gen command-line application, whose generate subcommand turns a one- or
 * two-character label into PNG icons. Picocli parses the label, output directory, style and the
 * gradient flag from BaseFlags. generate checks the label, creates the directory, then renders the
 * square set, the rounded set, or both, in that order. Each render builds an SVG text element
 * sized for its style, picks a background from the flag or from a hash of the letters, and hands
 * both to Svg2Png with defaultImageSizes.
 */
@file:JvmName("IconGenKt")

package hydraulic.conveyor.tools.icon

import com.github.ajalt.colormath.model.HSL
import hydraulic.app.Application
import hydraulic.utils.error.UserError
import hydraulic.utils.hashing.hashToHSLColor
import org.tinylog.kotlin.Logger
import picocli.CommandLine
import java.nio.file.Files
import java.nio.file.Path

/**
 * Pixel sizes passed to every render in generateWithStyle: nine sizes from 16 to 1024.
 */
val defaultImageSizes = listOf(16, 32, 44, 64, 128, 150, 256, 512, 1024)

@Application.Generate(
    cliName = "icon-gen",
    vendor = "Hydraulic",
    description = ["Converts SVGs to rendered PNG icons of the requested sizes."]
)
@CommandLine.Command(
    subcommands = [Svg2PngCommand::class, ResampleCommand::class]
)
abstract class IconGen : Application {

    @CommandLine.Command(
        description = [
            "Generates an icon set from scratch given a one or two character label.",
            "Background is a color hash by default unless overridden by --gradient."
        ]
    )
    // The escaped dollar keeps Kotlin from treating ${env:PWD} as a string template, so picocli
    // receives it literally and resolves the PWD environment variable.
    fun generate(
        @CommandLine.Parameters(
            index = "0", description = ["The characters to render."], paramLabel = "<CHARS>"
        )
        letters: String,

        @CommandLine.Option(
            names = ["-o", "--output-dir"],
            description = ["Where to place the generated icon files (defaults to current directory)."],
            paramLabel = "DIR",
            defaultValue = "\${env:PWD}" // Do not expand here.
        )
        outputDir: Path,

        @CommandLine.Option(
            names = ["-s", "--style"],
            description = ["Which style of icons to generate (rounded, square or both)."],
            paramLabel = "STYLE",
            defaultValue = "BOTH"
        )
        style: IconStyleOption,

        @CommandLine.Mixin
        flags: BaseFlags       
    ) {
        // Empty and longer labels are rejected before anything touches the filesystem. Length
        // counts UTF-16 chars, so one emoji outside the basic plane already counts as two.
        UserError.verify(
            letters.length == 2 || letters.length == 1,
            "The given string must be either one or two characters."
        )

        // Also creates missing parent directories, and succeeds if the directory already exists.
        Files.createDirectories(outputDir)

        // BOTH matches both branches, so the square icons are rendered before the rounded ones.
        if (style == IconStyleOption.SQUARE || style == IconStyleOption.BOTH)
            generateWithStyle(rounded = false, letters, outputDir, flags.gradient)

        if (style == IconStyleOption.ROUNDED || style == IconStyleOption.BOTH)
            generateWithStyle(rounded = true, letters, outputDir, flags.gradient)
    }

    // Configures a fresh Svg2Png for one style and renders a generated SVG of the letters in white
    // at every default size.
    private fun generateWithStyle(rounded: Boolean, letters: String, outputDir: Path, gradient: String?) {
        val png = Svg2Png()
        // Gives either icon-rounded or icon-square.
        png.prefix = "icon-${if (rounded) "rounded" else "square"}"
        
        // Use the provided gradient or default to a color hash of the letters.
        png.gradient = gradient ?: hashToHSLColor(letters).let { (h, s, l) ->
            HSL(h, s, l).toSRGB().toHex()
        }

        png.rounded = rounded
        png.fill = "white"

        // Two letters are stretched to 64% (rounded) or 80% (square) of the width with
        // spacingAndGlyphs. A single letter gets 50% with only spacing adjusted, so its glyph is
        // not distorted.
        val textLengthPercent = if (letters.length == 2) {
            if (rounded) 64 else 80
        } else {
            50
        }

        // Rounded icons use a smaller font (580 vs 768) and a higher baseline (720 vs 768) in the
        // 1024 viewBox.
        val textY = if (rounded) 720 else 768
        val fontSize = if (rounded) 580 else 768

        // Coordinates use the 1024 viewBox, not the 768 width; letters are inserted with < and &
        // escaped, so they can't break the markup.
        val svg =
            """
                <?xml version="1.0" encoding="UTF-8"?>
                <svg version="1.1" xmlns="http://www.w3.org/2000/svg" x="0" y="0" width="768" height="768" viewBox="0, 0, 1024, 1024">
                    <style> @import url('https://fonts.googleapis.com/css2?family=Poppins:wght@700'); </style>
                    <text x="50%" textLength="${textLengthPercent}%" lengthAdjust="${if (letters.length == 2) "spacingAndGlyphs" else "spacing"}" text-anchor="middle" y="$textY" style="font: bold ${fontSize}px 'Poppins', sans-serif">${letters.replace("&", "&amp;").replace("<", "&lt;")}</text>
                </svg>
            """.trimIndent()

        // The lambda form means the message string is built only when debug logging is enabled.
        Logger.debug {
            """
                Prefix: ${png.prefix}
                Gradient: ${png.gradient}

                Rendering SVG:                
            """.trimIndent() + System.lineSeparator() + svg
        }

        png.renderString(svg, outputDir, defaultImageSizes)
    }
}
