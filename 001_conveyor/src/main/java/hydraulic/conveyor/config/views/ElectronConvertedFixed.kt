/*
 * Returns the converted value given at construction on every access, even when it is null.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ElectronConvertedFixed<T, V>(val converted: V) : ReadOnlyProperty<T, V> {
    override operator fun getValue(thisRef: T, property: KProperty<*>): V = converted
}
