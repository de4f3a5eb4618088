package hydraulic.conveyor.tasks.linux

import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.LinuxConfig
import hydraulic.conveyor.linux.LinuxKeys

/** What a Linux package task reads for one [machine]. No Linux packaging task exists in this code. */
class LinuxConfigAccess(val appConfig: AppConfig, val linuxConfig: LinuxConfig, val machine: Machine, val keys: LinuxKeys)

/** What a Linux tarball task reads for one [machine]. No Linux packaging task exists in this code. */
class LinuxTarballConfigAccess(val appConfig: AppConfig, val linuxConfig: LinuxConfig, val machine: Machine, val keys: LinuxKeys)
