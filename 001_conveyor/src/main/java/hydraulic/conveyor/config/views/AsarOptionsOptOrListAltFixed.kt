/*
 * Returns a string list fixed at construction on every access, ignoring the owner and the
 * property.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AsarOptionsOptOrListAltFixed<T, V>(val value: V) : ReadOnlyProperty<T, V> {
    override fun getValue(thisRef: T, property: KProperty<*>): V = value
}
