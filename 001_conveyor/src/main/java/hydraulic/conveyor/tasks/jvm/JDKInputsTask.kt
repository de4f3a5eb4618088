package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.inputsFor
import hydraulic.factory.config.AbstractLayoutTreeTask
import hydraulic.factory.jvm.JDK
import java.nio.file.Files
import kotlin.io.path.isDirectory
import kotlin.io.path.name

/**
 * The JVM inputs for [machine] (`app.jvm.inputs` and those of the machine's OS and CPU) laid out in one tree, and the
 * JDK found in it. Having none is not an error here: the tasks that need a JDK say so.
 */
@MachineScope
class JDKInputsTask(
    context: ConveyorBuildContext,
    private val appConfig: AppConfig,
    private val machine: Machine,
) : AbstractLayoutTreeTask(context) {
    init {
        // This lets the tree build with no imports at all.
        zeroImportsAreAnError = false
    }

    override fun calculateImports() =
        importFromInputDefinitions(inputsFor(appConfig.outerConfig.getConfig("app.jvm"), machine, appConfig.initialOrigin).orEmpty())

    /** The shallowest directory holding a `release` file beside a `lib` folder, as a JDK has; null if there is none. */
    val detectedJDK: JDK? by lazy {
        // Depth 4 reaches a path like jdk/Contents/Home/release below the result. The shallowest
        // match wins, so a JDK nested inside another isn't picked.
        Files.walk(result, 4).use { paths -> paths.filter { it.name == "release" && it.resolveSibling("lib").isDirectory() }.toList() }
            .minByOrNull { it.nameCount }?.let { JDK(it.parent) }
    }
}
