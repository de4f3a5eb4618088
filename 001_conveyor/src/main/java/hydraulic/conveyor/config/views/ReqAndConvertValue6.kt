/*
 * Returns the converted object passed to its constructor on every read, cast unchecked to V.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ReqAndConvertValue6<T, V>(private val converted: Any?) : ReadOnlyProperty<T, V> {
    override operator fun getValue(thisRef: T, property: KProperty<*>): V = converted as V
}
