/*
 * Returns the value OptAndConvertDelegate computed at binding time on each read, without
 * re-reading config.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptAndConvertValueProperty(private val converted : Any?) : ReadOnlyProperty<Any?, Any?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? = converted
}
