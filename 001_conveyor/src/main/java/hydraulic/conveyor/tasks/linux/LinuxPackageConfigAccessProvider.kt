/*
 * Wraps the four config values so that each call yields a newly constructed LinuxConfigAccess over
 * them, for code that takes a function type instead of the object itself.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys

internal class LinuxPackageConfigAccessProvider(
    private val appConfig: AppConfig,
    private val linuxConfig: LinuxConfig,
    private val machine: Machine,
    private val keys: LinuxKeys,
) : () -> LinuxConfigAccess {
    /**
     * Nothing is cached, so every invoke builds a new instance.
     */
    override fun invoke(): LinuxConfigAccess {
        return LinuxConfigAccess(
            appConfig = appConfig,
            linuxConfig = linuxConfig,
            machine = machine,
            keys = keys,
        )
    }
}
