package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Returns the list that passed ReqAndAlsoProvider2's check, unchanged on every read.
 */
class ReqAndAlsoValue2<T, V>(private val value: Any) : ReadOnlyProperty<Any?, Any> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any {
        return value
    }
}
