/*
 * Wraps SigningKeyConfig.fromConfigValue as a function object usable wherever a ConfigValue
 * converter is expected.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigValue

internal object SigningKeyConverter : (ConfigValue) -> SigningKeyConfig {
    override fun invoke(value: ConfigValue) : SigningKeyConfig = SigningKeyConfig.fromConfigValue(value)
}
