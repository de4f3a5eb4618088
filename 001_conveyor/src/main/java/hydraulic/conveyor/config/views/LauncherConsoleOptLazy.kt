/*
 * Property delegate for an optional Boolean. It reads the config at its path on each access and
 * passes a null read straight through, with no default.
 */
package hydraulic.conveyor.config.views

import com.google.common.reflect.TypeToken
import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LauncherConsoleOptLazy<This, V>(
    private val config: Config,
    private val path: String,
) : ReadOnlyProperty<This, Boolean?> {
    override fun getValue(
        thisRef: This,
        property: KProperty<*>,
    ): Boolean? =
        config.read(
            path,
            object : TypeToken<Boolean?>() {}.type,
        ) as Boolean?
}
