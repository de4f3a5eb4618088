/*
 * Returns the value captured at construction. The cast to V is unchecked because generics are
 * erased at runtime.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class DigiCertONEOptValue<T, V : Any?>(private val value: Any?) : ReadOnlyProperty<T, V> {
    override fun getValue(
        thisRef: T,
        property: KProperty<*>
    ): V {
        @Suppress("UNCHECKED_CAST")
        return this.value as V
    }
}
