/*
 * Delegated read-only property that always yields the object given at construction.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ReqAndConvertValue2<T, V>(private val converted: Any) : ReadOnlyProperty<Any?, Any> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any {
        // Ignores owner and property; every read returns that object.
        return converted
    }
}
