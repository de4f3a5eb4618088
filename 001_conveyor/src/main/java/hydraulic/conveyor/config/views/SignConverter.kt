/*
 * Maps the sign setting, given as a boolean, a string or an object, to an optional signing
 * configuration.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType

internal object SignConverter : (ConfigValue) -> MacConfig.SigningConfig? {
    override fun invoke(it: ConfigValue): MacConfig.SigningConfig? {
        return when (it.valueType()) {
            // Strings go through toBoolean, so only a case-insensitive "true" enables signing with
            // an empty config; "yes" gives null.
            ConfigValueType.STRING -> if ((it.unwrapped() as String).toBoolean()) MacConfig.SigningConfig(ConfigFactory.empty()) else null
            ConfigValueType.BOOLEAN -> if (it.unwrapped() as Boolean) MacConfig.SigningConfig(ConfigFactory.empty()) else null
            // Lists, numbers and null fall to the error below, whose path is fixed to
            // app.mac.sign.
            ConfigValueType.OBJECT -> MacConfig.SigningConfig((it as ConfigObject).toConfig())
            else -> throw ConfigException.BadValue(it.origin(), "app.mac.sign", "Must be either a boolean or object.")
        }
    }
}
