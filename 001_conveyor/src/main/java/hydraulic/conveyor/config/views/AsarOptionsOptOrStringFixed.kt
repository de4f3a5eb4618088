/*
 * Returns a string fixed at construction on every access, and that value may be null.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AsarOptionsOptOrStringFixed<T, V>(val value: V) : ReadOnlyProperty<T, V> {
    override fun getValue(thisRef: T, property: KProperty<*>): V = value
}
