/*
 * Eager counterpart that returns a stored value. Since V is erased, a wrong type fails only where
 * the caller uses it.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SigningConfigOptValue5<T, V : Any?>(private val value: Any?) : ReadOnlyProperty<T, V> {
    override fun getValue(
        thisRef: T,
        property: KProperty<*>
    ): V {
        @Suppress("UNCHECKED_CAST")
        return this.value as V
    }
}
