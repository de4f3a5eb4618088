package hydraulic.conveyor.app

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import dev.hydraulic.types.machines.Machine
import hydraulic.config.VersionedConfigFileLoader
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.AppConfigAssembler
import hydraulic.conveyor.config.views.NewKeyCheck

/**
 * The `conveyor` command. For now it holds what loading the build file needs; the command line comes with the main
 * CLI, when this class extends `ConfiguredBuildSystemApplication<AppConfig>` and these members become overrides.
 */
open class Conveyor {
    /** Asks for the root signing key's passphrase; none yet, until the main CLI can prompt for it. */
    private val getPassphrase: () -> String? = { null }

    /** One converter per compatibility level, 1 to [COMPATIBILITY_LEVEL]. */
    val configViewConverters: List<(Config, ConfigOrigin) -> AppConfig> =
        (1..COMPATIBILITY_LEVEL).map { AppConfigFactory(getPassphrase, it) }

    /** The build file states its compatibility level; the defaults and derived keys are filled in by [AppConfigAssembler]. */
    open fun VersionedConfigFileLoader<AppConfig>.customizeConfigLoader() {
        schemaVersionKey = "conveyor.compatibility-level"
        defaults = ConfigFactory.parseResources(Conveyor::class.java, "defaults.conf")
        assembler = ::AppConfigAssembler
        newKeys = NewKeyCheck
    }

    companion object {
        /** The newest compatibility level: the newest one whose defaults [AppConfigAssembler] knows. */
        const val COMPATIBILITY_LEVEL = 12

        /** The machines Conveyor can package for. */
        val supportedMachines: Set<Machine> = sortedSetOf(
            Machine.MAC_AMD64, Machine.MAC_AARCH64,
            Machine.WINDOWS_AMD64, Machine.WINDOWS_AARCH64,
            Machine.LINUX_AMD64, Machine.LINUX_AARCH64,
        )
    }
}
