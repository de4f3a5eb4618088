/*
 * Turns the raw value of the asar setting into options or null. true gives options over an empty
 * config, false gives null, and an object gives options over that object's own config.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType

internal object AsarOptionsParser : (ConfigValue) -> ElectronConfig.AsarOptions? {
    override operator fun invoke(value: ConfigValue): ElectronConfig.AsarOptions? = when (value.valueType()) {
        // The Boolean cast matches the BOOLEAN type check, so `asar = false` turns the feature off
        // by yielding null.
        ConfigValueType.BOOLEAN -> if (value.unwrapped() as Boolean) ElectronConfig.AsarOptions(ConfigFactory.empty()) else null
        ConfigValueType.OBJECT -> {
            // Keys inside the object become top-level keys of the new config, which the options
            // then read.
            val config = (value as ConfigObject).toConfig()
            ElectronConfig.AsarOptions(config)
        }
        else -> throw ConfigException.BadValue(value.origin(), "app.electron.asar", "Must be either a boolean or object.")
    }
}
