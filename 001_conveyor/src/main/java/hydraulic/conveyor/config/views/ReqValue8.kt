package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Returns the SiteConfig captured by ReqProvider8 on every read.
 */
class ReqValue8<T, V>(private val value: Any) : ReadOnlyProperty<Any?, Any> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any {
        return value
    }
}
