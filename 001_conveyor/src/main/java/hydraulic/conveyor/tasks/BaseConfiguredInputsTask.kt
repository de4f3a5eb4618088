package hydraulic.conveyor.tasks

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.inputsFor
import hydraulic.factory.config.AbstractLayoutTreeTask

/** The app's own files for [machine]: its `app.inputs` (and those of the machine's OS and CPU) laid out in one tree. */
@MachineScope
class BaseConfiguredInputsTask(
    context: ConveyorBuildContext,
    private val appConfig: AppConfig,
    private val machine: Machine,
) : AbstractLayoutTreeTask(context) {
    /**
     * Inputs are read under `app`, together with its OS and CPU variants. No definitions at all
     * give an empty import list.
     */
    override fun calculateImports() =
        importFromInputDefinitions(inputsFor(appConfig.outerConfig.getConfig("app"), machine, appConfig.initialOrigin).orEmpty())
}
