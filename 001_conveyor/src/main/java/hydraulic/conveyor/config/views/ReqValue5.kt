package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Returns the Int captured by ReqProvider5; the same instance is returned on each read.
 */
class ReqValue5<T, V>(private val value: Any) : ReadOnlyProperty<Any?, Any> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any {
        return value
    }
}
