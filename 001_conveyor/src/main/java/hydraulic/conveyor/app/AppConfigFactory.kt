/*
 * Wraps AppConfig construction as a function of a Config and its origin. It holds the passphrase
 * supplier, the target number and the keyring entropy supplier, so callers only pass the parsed
 * config.
 */
package hydraulic.conveyor.app

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin

import hydraulic.conveyor.config.views.AppConfig
import hydraulic.cryptography.RootEntropy

@Suppress("FunctionName")
internal class AppConfigFactory(private val getPassphrase: () -> String?, private val target: Int, private val rootEntropyFromKeyring: () -> RootEntropy?) :
	(Config, ConfigOrigin) -> AppConfig {
	override fun invoke(config: Config, initialOrigin: ConfigOrigin) =
		AppConfig(config, initialOrigin, getPassphrase, target, rootEntropyFromKeyring)
}
