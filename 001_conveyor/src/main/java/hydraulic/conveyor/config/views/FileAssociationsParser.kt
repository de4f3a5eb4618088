/*
 * Turns each config value in a list into a file association, keeping the list's order.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigValue

internal object FileAssociationsParser: (List<ConfigValue>) -> List<MacConfig.FileAssociation> {
    override fun invoke(value: List<ConfigValue>) = value.map(MacConfig.FileAssociation.Companion::fromConfigValue)
}
