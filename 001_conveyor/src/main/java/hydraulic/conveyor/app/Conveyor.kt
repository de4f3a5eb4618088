package hydraulic.conveyor.app

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import dev.hydraulic.types.machines.Machine
import hydraulic.config.VersionedConfigFileLoader
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.AppConfigAssembler
import hydraulic.conveyor.config.views.NewKeyCheck
import hydraulic.factory.config.ConfiguredBuildSystemApplication

/**
 * The `conveyor` command. For now it holds how the build file is loaded; the command line itself (its options,
 * commands and the [hydraulic.app.Application] members) comes with the main CLI.
 */
abstract class Conveyor : ConfiguredBuildSystemApplication<AppConfig>() {
    /** Asks for the root signing key's passphrase; none yet, until the main CLI can prompt for it. */
    private val getPassphrase: () -> String? = { null }

    /** The root key's words stay out of the logged config. */
    override val keysToRedact = setOf("app.signing-key")

    /** One converter per compatibility level, 1 to [COMPATIBILITY_LEVEL]. */
    override val configViewConverters: List<(Config, ConfigOrigin) -> AppConfig> =
        (1..COMPATIBILITY_LEVEL).map { AppConfigFactory(getPassphrase, it) }

    /** The build file states its compatibility level; the defaults and derived keys are filled in by [AppConfigAssembler]. */
    override fun VersionedConfigFileLoader<AppConfig>.customizeConfigLoader() {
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
