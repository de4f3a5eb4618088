/*
 * Reads an optional setting at a fixed path on every get and casts it unchecked to the property's
 * type. No default applies, so a null read stays null.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AppConfigWindowsOptLookup<T, V>(
    private val config: Config,
    private val path: String
) : ReadOnlyProperty<Any?, V> {
    override fun getValue(
        thisRef: Any?,
        property: KProperty<*>
    ): V = run {
        @Suppress("UNCHECKED_CAST")
        config.read(path, AppConfigWindowsOptLookupType().type) as V
    }
}
