package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Returns the SiteConfig captured by SiteReqProvider on every read.
 */
class SiteReqValue<T, V>(private val value: Any) : ReadOnlyProperty<Any?, Any> {
    /**
     * Ignores thisRef and property; the value never changes after binding.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any {
        return value
    }
}
