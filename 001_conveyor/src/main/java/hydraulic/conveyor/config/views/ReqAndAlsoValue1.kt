package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Returns the String that passed ReqAndAlsoProvider1's check, unchanged on every read.
 */
class ReqAndAlsoValue1<T, V>(private val value: Any) : ReadOnlyProperty<Any?, Any> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any {
        return value
    }
}
