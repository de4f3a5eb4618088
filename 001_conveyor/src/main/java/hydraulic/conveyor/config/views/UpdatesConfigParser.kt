/*
 * Turns a windows.updates config value into update settings or null. An object builds full
 * settings from its own keys, a string picks a fixed preset by mode name, and both a null value
 * and the "none" mode yield null.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.utils.error.UserError
import java.util.Locale

// Accepts either an object with the full settings, null, or one of the named update modes.
internal val UpdatesConfigParser = { it: ConfigValue ->
    when {
        it.valueType() == ConfigValueType.OBJECT -> WindowsConfig.UpdatesImpl((it as ConfigObject).toConfig())
        it.valueType() == ConfigValueType.NULL -> null
        it.valueType() == ConfigValueType.STRING -> try {
            // Upper-casing with Locale.ROOT makes names case-insensitive and locale-independent,
            // so "Background" selects BACKGROUND.
            val mode = AppConfig.UpdatesMode.valueOf((it.unwrapped() as String).uppercase(Locale.ROOT))
            when (mode) {
                AppConfig.UpdatesMode.BACKGROUND -> BackgroundUpdates()
                AppConfig.UpdatesMode.AGGRESSIVE -> AggressiveUpdates()
                AppConfig.UpdatesMode.NONE -> null
            }
        } catch (e: IllegalArgumentException) {
            // valueOf throws IllegalArgumentException for names that match no mode; it is rethrown
            // as a UserError.
            throw UserError("Unknown windows.update mode ${it.unwrapped()}, should be either \"background\", \"aggressive\" or \"none\"")
        }
        else -> throw UserError("The windows.updates key should be one of: \"background\", \"aggressive\", \"none\", null or an object.")
    }
}
