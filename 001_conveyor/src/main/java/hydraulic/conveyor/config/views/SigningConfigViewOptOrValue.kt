/*
 * Delegate returning one value fixed at construction, ignoring the owner and property.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SigningConfigViewOptOrValue<T, V>(private val value: Any?) : ReadOnlyProperty<T, Any?> {
    override fun getValue(thisRef: T, property: KProperty<*>): Any? = value
}
