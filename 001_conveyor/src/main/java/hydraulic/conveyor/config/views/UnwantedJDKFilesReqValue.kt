/*
 * Returns the list captured at delegation time on each read, cast unchecked to V.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class UnwantedJDKFilesReqValue<T, V>(private val value: Any?) : ReadOnlyProperty<T, V> {
    override operator fun getValue(thisRef: T, property: KProperty<*>): V = value as V
}
