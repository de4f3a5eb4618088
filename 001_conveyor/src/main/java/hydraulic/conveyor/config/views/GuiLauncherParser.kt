/*
 * Converts the app.jvm.gui setting into one launcher: a string is taken as the main class, an
 * object becomes the launcher's whole config, and anything else throws BadValue.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType

internal class GuiLauncherParser(private val jvmConfig: JVMConfig) : (ConfigValue) -> JVMConfig.Launcher {
    override fun invoke(value: ConfigValue): JVMConfig.Launcher {
        return when (value.valueType()) {
            // Unlike the CLI string form, no exe-name is derived here, so this launcher config
            // holds main-class only.
            ConfigValueType.STRING -> JVMConfig.Launcher(ConfigFactory.parseMap(mapOf("main-class" to value.unwrapped())))
            ConfigValueType.OBJECT -> JVMConfig.Launcher((value as ConfigObject).toConfig())
            else -> throw ConfigException.BadValue(jvmConfig.initialOrigin, "app.jvm.gui", "Must be either a string or object.")
        }
    }
}
