package hydraulic.conveyor.tasks

import hydraulic.config.read
import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tools.icon.Svg2Png
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.UserInput
import hydraulic.utils.hashing.fingerprint
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.extension
import kotlin.io.path.isRegularFile
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText

/**
 * The app's icons as square PNGs named `icon-<size>.png`, from the files or globs listed in `app.icons` (relative to
 * the build file): an SVG is rendered at [sizes] through the icon generator's [Svg2Png], a PNG is taken at its own size.
 */
@BaseScope
class RenderedIconsTask(build: ConveyorBuildContext, appConfig: AppConfig) : CachedTreeTask(build) {
    /** The files `app.icons` lists, its globs expanded as those of the inputs are (one matching nothing is kept). */
    private val sources: List<Path> = appConfig.outerConfig.read<List<Path>>("app.icons").orEmpty()
        .flatMap { UserInput.lazyInputToURLs(build.originDirectory, it.toString()).map(Path::of).ifEmpty { listOf(it) } }

    /**
     * Only an empty list makes the task unavailable. Files that are listed but missing fail at
     * build time instead.
     */
    override val taskUnavailability: BuildTask.Unavailable?
        get() = if (sources.isEmpty()) BuildTask.Unavailable("No icons are given: set app.icons to a list of SVG or PNG files.") else null

    /**
     * Each source is keyed by its name and content fingerprint, so an edit re-renders. A missing
     * file still gives a key, and build then reports it.
     */
    override val cacheKey: String
        get() = sources.joinToString("\n") { "${it.name}: ${if (it.isRegularFile()) it.fingerprint() else "missing"}" }

    override fun build(shell: Shell) {
        for (source in sources) {
            // This is checked here because a glob matching nothing is kept as its literal path.
            UserError.verify(source.isRegularFile(), "Icon file $source listed in app.icons does not exist.")
            // The type goes by the extension, ignoring case. The file contents aren't examined.
            when (source.extension.lowercase()) {
                "svg" -> Svg2Png().apply { prefix = "icon" }.renderString(source.readText(), shell.dir(), sizes)
                "png" -> shell.cp(source, "icon-${ImageIO.read(source.toFile()).width}.png")
                else -> throw UserError("Icon file ${source.name} in app.icons is neither an SVG nor a PNG.")
            }
        }
    }

    /** The rendered icons by their size in pixels. */
    val icons: Map<Int, Path>
        get() = result.listDirectoryEntries("icon-*.png").associateBy { it.name.removePrefix("icon-").removeSuffix(".png").toInt() }.toSortedMap()

    companion object {
        // These are the sizes an SVG is rendered at. A PNG adds only its own width.
        val sizes = listOf(16, 32, 64, 128, 256, 512, 1024)
    }
}
