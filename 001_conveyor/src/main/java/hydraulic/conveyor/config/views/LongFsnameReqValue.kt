package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Holds the value read by LongFsnameReqProvider and returns it on every get; never re-reads config.
 */
class LongFsnameReqValue<T, V>(private val value: Any) : ReadOnlyProperty<Any?, Any> {
    /**
     * The same instance comes back on every call. thisRef and property play no part in it.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any {
        return value
    }
}
