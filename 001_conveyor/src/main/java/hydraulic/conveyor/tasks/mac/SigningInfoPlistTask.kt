package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigRenderOptions
import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.factory.builds.Summarizable
import hydraulic.factory.tasks.SupplierTask
import hydraulic.shell.Shell

/**
 * The `Info.plist` entries that signing Mac code outside a bundle (such as native libraries in JARs) reads: the
 * user's `app.mac.info-plist` over the app's bundle identifier.
 */
@BaseScope
class SigningInfoPlistTask(private val appConfig: AppConfig) : SupplierTask<ConfigObject>(), Summarizable {
    /**
     * Through withFallback, a CFBundleIdentifier set in `app.mac.info-plist` wins over rdnsName.
     * getObject throws when `app.mac.info-plist` is absent.
     */
    override fun supply(shell: Shell): ConfigObject =
        appConfig.outerConfig.getObject("app.mac.info-plist").withFallback(ConfigFactory.parseMap(mapOf("CFBundleIdentifier" to appConfig.rdnsName)).root())

    /**
     * Concise rendering gives one-line JSON.
     */
    override fun summarize(): String = result.render(ConfigRenderOptions.concise())
}
