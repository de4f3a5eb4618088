/*
 * Maps each leaf entry of the given config to an additional CA cert, and aborts the whole parse
 * with BadValue on the first entry whose value is not a string.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigValueType
import hydraulic.config.ConfigReaders

internal object AdditionalCACertsParser : (Config) -> List<JVMConfig.AdditionalCACert> {
        override fun invoke(config: Config): List<JVMConfig.AdditionalCACert> = config.entrySet().map {(path, value) ->
            when (value.valueType()) {
                // Keys that entrySet returns wrapped in double quotes have them stripped to give
                // the cert name, and the string value is read as a file path.
                ConfigValueType.STRING -> JVMConfig.AdditionalCACert(path.removeSurrounding("\""), ConfigReaders.getFilePath(value))
                else -> throw ConfigException.BadValue(config.origin(), path, "Additional CA certs must be files.")
            }
        }
    }
