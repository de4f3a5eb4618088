/*
 * Returns the value chosen when the delegate was built, cast unchecked to the property's type, on
 * every read.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AppConfigUpdatesOptOrValue<T, V>(
    private val value: T
) : ReadOnlyProperty<Any?, V> {
    override fun getValue(
        thisRef: Any?,
        property: KProperty<*>
    ): V {
        @Suppress("UNCHECKED_CAST")
        return value as V
    }
}
