/*
 * Returns a value fixed at construction on every access, ignoring the owner and the property.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ElectronOptFixed<T, V>(val value: V) : ReadOnlyProperty<T, V> {
    override operator fun getValue(thisRef: T, property: KProperty<*>): V = value
}
