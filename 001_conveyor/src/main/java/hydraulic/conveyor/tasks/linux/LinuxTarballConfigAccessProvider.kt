/*
 * Works like the package provider but yields LinuxTarballConfigAccess: each call constructs a new
 * instance over the four captured values, usable wherever a function returning that type is
 * expected.
 */
package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys

internal class LinuxTarballConfigAccessProvider(
    private val appConfig: AppConfig,
    private val linuxConfig: LinuxConfig,
    private val machine: Machine,
    private val keys: LinuxKeys,
) : () -> LinuxTarballConfigAccess {
    /**
     * Nothing is kept between calls.
     */
    override fun invoke(): LinuxTarballConfigAccess {
        return LinuxTarballConfigAccess(
            appConfig = appConfig,
            linuxConfig = linuxConfig,
            machine = machine,
            keys = keys,
        )
    }
}
