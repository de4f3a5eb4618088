/*
 * Function object that wraps each Config it is given in a new ElectronConfig.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config

internal object ElectronFactory : (Config) -> ElectronConfig {
    override fun invoke(config: Config): ElectronConfig = ElectronConfig(config)
}
