/*
 * Reads an optional setting at a fixed path on every get. When the read gives null, the supplied
 * default is used instead. The result is cast unchecked to the property's type, so a wrong default
 * type fails only at the use site.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AppConfigUpdatesOptOrLookup<T, V>(
    private val config: Config,
    private val path: String,
    private val default: T
) : ReadOnlyProperty<Any?, V> {
    override fun getValue(
        thisRef: Any?,
        property: KProperty<*>
    ): V = run {
        @Suppress("UNCHECKED_CAST")
        (config.read(path, AppConfigUpdatesOptOrLookupType().type) ?: default) as V
    }
}
