/*
 * Holds an already converted value and returns it, cast to T, on every property read.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class JVMMacConfigValue<T, V>(private val converted: Any) : ReadOnlyProperty<Any?, T> {

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = converted as T
}
