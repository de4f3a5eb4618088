/*
 * Returns the converted object stored at delegation time, cast unchecked to V on each read.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ReqAndConvertLauncherValue<T, V>(private val converted: Any?) : ReadOnlyProperty<T, V> {
    override operator fun getValue(thisRef: T, property: KProperty<*>): V = converted as V
}
