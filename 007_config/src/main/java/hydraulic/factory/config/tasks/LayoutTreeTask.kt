/*
 * Exposes an abstract layout tree as a standalone build task whose BuildTask members come from the
 * config-defined delegate. Its imports are read from input sections named from the most
 * machine-specific to the most general.
 */
package hydraulic.factory.config.tasks

import dev.hydraulic.types.machines.Machine

import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.config.AbstractLayoutTreeTask
import hydraulic.factory.config.ConfigDefinedTask
import hydraulic.factory.config.InputDefinition
import hydraulic.factory.tasks.BuildTask
import hydraulic.shell.Shell

import java.util.ResourceBundle

import org.jetbrains.annotations.VisibleForTesting

/**
 * A secondary implementation of [LayoutTree] as a [BuildTask] that may be individually used from a build.
 */
class LayoutTreeTask(private val delegate: ConfigDefinedTask) : AbstractLayoutTreeTask(delegate.buildContext),
    BuildTask by delegate {
    override fun build(shell: Shell) {
        super.build(shell)
    }

    /**
     * Mutable so tests can substitute a different machine for the one detected at construction.
     */
    @VisibleForTesting
    internal var thisMachine = Machine.current()

    /**
     * The wrapped config task is removed from the inherited dependency set.
     */
    override val taskDependencies: TaskDependencies
        get() = TaskDependencies(super<AbstractLayoutTreeTask>.taskDependencies - delegate)

    /**
     * Names run from the full machine to os.cpu, then os, then plain "inputs"; distinct drops a
     * name that repeats an earlier one before each is read from the config.
     */
    override fun calculateImports() =
        importFromInputDefinitions(
            listOf(
                "$thisMachine.inputs",
                "${thisMachine.os.identifier}.${thisMachine.cpu.identifier}.inputs",
                "${thisMachine.os.identifier}.inputs",
                "inputs"
            ).distinct().map { InputDefinition.fromConfig(it, delegate.config) }.flatten()
        )
}
