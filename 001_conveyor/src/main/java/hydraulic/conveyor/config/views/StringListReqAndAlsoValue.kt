package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Returns the list that passed StringListReqAndAlsoProvider's check, unchanged on every read.
 */
class StringListReqAndAlsoValue<T, V>(private val value: Any) : ReadOnlyProperty<Any?, Any> {
    /**
     * Returns the same list object each time; the check is not run again.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any {
        return value
    }
}
