package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigValue
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.ConfigAsPList
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.SupplierTask
import hydraulic.shell.Shell

/**
 * The entries of the app's `Info.plist` (a `ConfigObject`): the bundle's identity and version from the app config and
 * a lowest macOS version that suits [machine], under the user's own `app.mac.info-plist` entries, which win.
 */
@MacMachineScope
class InfoPlistTask(private val appConfig: AppConfig, private val machine: Machine) : SupplierTask<ConfigValue>(), Summarizable {
    /**
     * Built once, so supply and summarize see the same entries.
     */
    private val entries by lazy {
        val defaults = mapOf(
            "CFBundleIdentifier" to appConfig.rdnsName,
            "CFBundleName" to appConfig.displayName,
            "CFBundleDisplayName" to appConfig.displayName,
            "CFBundleShortVersionString" to appConfig.version,
            "CFBundleVersion" to if (appConfig.revision == 0) appConfig.version else "${appConfig.version}.${appConfig.revision}",
            "CFBundlePackageType" to "APPL",
            "CFBundleInfoDictionaryVersion" to "6.0",
            "CFBundleIconFile" to "app.icns",
            "NSHighResolutionCapable" to true,
            // Apple Silicon Macs start at macOS 11.
            "LSMinimumSystemVersion" to if (machine.cpu == CPUArchitectures.AARCH64) "11.0" else "10.13",
        )
        // withFallback fills only keys the user's app.mac.info-plist doesn't set, so the user's
        // entries win.
        appConfig.outerConfig.getObject("app.mac.info-plist").withFallback(ConfigFactory.parseMap(defaults).root())
    }

    override fun supply(shell: Shell): ConfigValue = entries

    /**
     * The summary is the plist text, so any change to an entry changes it.
     */
    override fun summarize(): String = ConfigAsPList.asApplePList(entries, 2)
}
