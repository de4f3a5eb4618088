/*
 * Flattens a config into a map of property names to string values.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigValueType

internal object SystemPropertiesConverter : (Config) -> Map<String, String> {

    override fun invoke(it: Config): Map<String, String> = it.entrySet().mapNotNull { (key, value) ->
        when (value.valueType()) {
            // Surrounding quotes are stripped from the key, and scalars are stringified, so true
            // becomes "true".
            ConfigValueType.STRING, ConfigValueType.NUMBER, ConfigValueType.BOOLEAN -> key.removeSurrounding("\"") to value.unwrapped().toString()
            // Null entries are left out of the map.
            ConfigValueType.NULL -> null
            else -> throw ConfigException.BadValue(it.origin(), key, "System properties must be strings.")
        }
    }.toMap()
}
