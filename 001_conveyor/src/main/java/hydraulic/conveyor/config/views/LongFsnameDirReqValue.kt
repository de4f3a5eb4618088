package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Returns the String captured by LongFsnameDirReqProvider unchanged on every get.
 */
class LongFsnameDirReqValue<T, V>(private val value: Any) : ReadOnlyProperty<Any?, Any> {
    /**
     * Ignores thisRef and property and returns the object captured at binding.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any {
        return value
    }
}
