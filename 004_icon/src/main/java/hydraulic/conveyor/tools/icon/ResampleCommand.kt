/*
 * Picocli subcommand that turns one image file or one directory of images into PNGs at each size
 * given by --sizes. In call, the source images are loaded and filtered by the validators, and an
 * output prefix is worked out. Each size is then paired with an output file, and the pairs whose
 * file already exists are held back unless --overwrite is set. The remaining pairs run in parallel
 * under the parent command's progress tracker, so the picocli-injected fields, including parent,
 * must be set before call runs.
 */
package hydraulic.conveyor.tools.icon

import com.mortennobel.imagescaling.ResampleFilters
import com.mortennobel.imagescaling.ResampleOp

import dev.hydraulic.types.mimetyped.MimeTypedString

import hydraulic.app.printables.PrintUtils
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.progress.safeParallelForEachWithProgress
import hydraulic.utils.error.UserError

import java.awt.Dimension
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.Callable

import javax.imageio.ImageIO

import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.pathString

import picocli.CommandLine.Command
import picocli.CommandLine.Option
import picocli.CommandLine.Parameters
import picocli.CommandLine.ParentCommand

@Command(
    name = "resample",
    description = ["Resamples one or more source images into the specified output sizes."]
)
class ResampleCommand : Callable<Int>
{
    @Option(
        names = ["--sizes"],
        split = ",",
        description = [
            "A list of target image sizes in form of <number 1>,<number 2>,...,<number n> " +
                "where each number is a square dimension (width = height)"
        ]
    )
    /**
     * Each number is used as both width and height and appears in the output name as "-NxN.png".
     */
    var targetSizeFlag: List<Int> = defaultImageSizes

    @Option(
        names = ["--output-prefix"],
        description = ["The prefix used for output file names."]
    )
    var prefix: String? = null

    @Option(
        names = ["--overwrite"],
        description = ["Whether to overwrite existing files."]
    )
    var overwrite: Boolean = false

    @Parameters(
        index = "0",
        paramLabel = "<DIR>",
        description = [
            "A local directory containing images to be resampled or, the path to a single image file " +
                "to be resampled to the sizes as defined by --sizes."
        ]
    )
    /**
     * For a directory, only its direct entries are read, with no recursion.
     */
    lateinit var imageSource: Path

    /**
     * An image is kept only when every validator accepts it; the second one rejects images whose
     * colour model has no alpha channel.
     */
    private val imageValidators = listOf<Validator<BufferedImage>>(
        ImageSizeValidator(),
        Validator { data -> data.colorModel.hasAlpha() }
    )

    @ParentCommand
    lateinit var parent: IconGen

    /**
     * These are compared against the lowercased file name, so ".PNG" also matches.
     */
    private val knownTypes = arrayOf(
        ".bmp",
        ".wbmp",
        ".gif",
        ".png",
        ".jpg",
        ".jpeg",
        ".tif",
        ".tiff",
    )

    override fun call(): Int
    {
        val images = loadImages(imageSource)

        // Without --output-prefix, the prefix is the source path minus its last extension. For a
        // directory, it is taken from the first image file the listing returns.
        if (prefix == null)
        {
            // The first path comes from findImagePaths, not from the validated images, and
            // directory listing order is not sorted.
            prefix = if (imageSource.isDirectory())
            {
                findImagePaths(imageSource).firstOrNull() ?: throw UserError("Couldn't find a square image usable for resampling.")
            }
            else
            {
                imageSource
            }.pathString
                .substringBeforeLast('.')
        }
        else if (Path.of(prefix!!).parent != null)
        {
            // Only an explicit prefix gets its parent directories created, because a derived
            // prefix sits next to an existing source.
            Files.createDirectories(Path.of(prefix!!).parent)
        }

        // For example, prefix "out/icon" and size 64 give "out/icon-64x64.png".
        val pairs = targetSizeFlag
            .map { value ->
                Dimension(value, value) to File("$prefix-${value}x${value}.png")
            }

        // With --overwrite every pair is scheduled; otherwise existing files are only listed for
        // the user.
        val (scheduledToBeWritten, existingOutputFiles) = pairs
            .partition { (_, outputFile) ->
                overwrite || !outputFile.exists()
            }

        if (existingOutputFiles.isNotEmpty())
        {
            val fileList = existingOutputFiles.joinToLines {
                "  * `${it.second}`"
            }
            PrintUtils.printInfo(
                MimeTypedString.markdown(
                    """
                    The following files already exist and will remain unchanged:

                    %s                
                    """.trimIndent().format(fileList)
                )
            )
        }


        scheduledToBeWritten.safeParallelForEachWithProgress(parent.progressTracker, "Resampling images") { (targetDimension, outputFile) ->
            val bestImage = findBest(images, targetDimension)

            // Only the width is compared, so a best image of the exact target width is written
            // unchanged.
            val resampledImage = if (bestImage.width == targetDimension.width)
            {
                bestImage
            }
            else
            {
                val op = ResampleOp(targetDimension.width, targetDimension.height)
                op.filter = ResampleFilters.getLanczos3Filter()
                // A null destination lets ResampleOp allocate the result image.
                op.filter(bestImage, null)
            }

            ImageIO.write(resampledImage, "png", outputFile)
        }

        return 0
    }

    private fun findImagePaths(path: Path): List<Path>
    {
        val result = mutableListOf<Path>()
        if (path.isDirectory())
        {
            result.addAll(path.listDirectoryEntries().filter { file ->
                isAcceptable(file.toFile())
            })
        }
        else
        {
            if (isAcceptable(path.toFile()))
            {
                result.add(path)
            }
        }
        return result
    }

    /**
     * Directories, hidden files and unreadable files are excluded before any decoding is
     * attempted.
     */
    private fun isAcceptable(file: File): Boolean = file.isFile && !file.isHidden && file.canRead() && file.name.lowercase(Locale.getDefault()).let { name ->
        knownTypes.any(name::endsWith)
    }

    private fun loadImages(path: Path): List<BufferedImage>
    {
        return findImagePaths(path)
            .mapNotNull {
                // ImageIO.read returns null for formats it cannot decode; such files, and images
                // that fail validation, are dropped without a message.
                ImageIO.read(it.toFile())?.takeIf(::isValidImage)
            }
    }

    /**
     * Picks the smallest image at least as wide as the target, or the widest one when none is
     * large enough. For widths [32, 256, 128] and target 64: 32 is taken, then 256 is taken as
     * wider, then 128 replaces it as a closer fit above 64, so 128 is scaled down. For target 512,
     * 256 is the result and is scaled up.
     */
    private fun findBest(images: List<BufferedImage>, targetSize: Dimension): BufferedImage
    {
        var bestFitDimension = Int.MIN_VALUE
        var bestFitImage: BufferedImage? = null

        for (image in images)
        {
            // An exact width match cannot be improved on, so the search stops there.
            if (bestFitDimension == targetSize.width)
                break

            if (bestFitDimension > targetSize.width)
            {
                if (targetSize.width <= image.width && image.width < bestFitDimension)
                {
                    bestFitDimension = image.width
                    bestFitImage = image
                }
            }
            else if (bestFitDimension < image.width)
            {
                bestFitDimension = image.width
                bestFitImage = image
            }
        }

        // This happens only when the image list is empty, for example when every file failed
        // validation.
        if (bestFitImage == null)
        {
            throw UserError("Couldn't find a square image usable for resampling.")
        }

        return bestFitImage
    }

    private fun isValidImage(image: BufferedImage): Boolean
    {
        return imageValidators.all { it.isValid(image) }
    }
}
