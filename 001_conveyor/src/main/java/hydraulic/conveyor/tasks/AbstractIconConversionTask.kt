package hydraulic.conveyor.tasks

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.shell.Shell
import java.nio.file.Path

/** Turns the app's [renderedIcons] into one icon file, [fileName], in a platform's format; the result is that file. */
abstract class AbstractIconConversionTask(
    build: ConveyorBuildContext,
    private val renderedIcons: RenderedIconsTask,
    private val fileName: String,
) : CachedTreeTask(build) {
    /** Writes the icon file [to] from [icons], PNG files by their size in pixels. */
    protected abstract fun convert(icons: Map<Int, Path>, to: Path)

    /** Without rendered icons there is nothing to convert, so the reason they are unavailable is this task's too. */
    override val taskUnavailability get() = renderedIcons.taskUnavailability

    // The rendered icons are a dependency, so their summary is part of the key already.
    override val cacheKey: String get() = fileName

    /**
     * The icon is written under fileName in the task's output.
     */
    override fun build(shell: Shell) = convert(renderedIcons.icons, shell.path(fileName))

    /**
     * The result is that single file, so build and loadFrom must agree on fileName.
     */
    override fun loadFrom(cacheEntry: Path): Path = cacheEntry.resolve(fileName)
}
