/*
 * Function object that renders a ConfigObject as Apple property-list text through ConfigAsPList.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigObject
import hydraulic.conveyor.mac.ConfigAsPList

internal object MacPlistConverter : (ConfigObject) -> String {
    override fun invoke(config: ConfigObject) = ConfigAsPList.asApplePList(config, 4)
}
