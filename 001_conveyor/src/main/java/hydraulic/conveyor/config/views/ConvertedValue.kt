/*
 * Read-only property delegate that returns the value fixed at construction, ignoring both the
 * owner and the property.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class ConvertedValue<T, V>(private val converted: T): ReadOnlyProperty<V, T> {
    override operator fun getValue(thisRef: V, property: KProperty<*>): T {
        return converted
    }
}
