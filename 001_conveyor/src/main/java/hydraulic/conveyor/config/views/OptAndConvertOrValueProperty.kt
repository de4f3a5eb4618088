/*
 * Returns the value computed once by OptAndConvertOrDelegate, unchanged on every read and whatever
 * the receiver.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class OptAndConvertOrValueProperty(private val converted: Any?) : ReadOnlyProperty<Any?,Any?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
        return converted
    }
}
