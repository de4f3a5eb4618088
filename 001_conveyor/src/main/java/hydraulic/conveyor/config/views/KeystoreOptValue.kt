/*
 * Wraps a value that was already read, possibly null, and returns it unchanged to every caller of
 * the delegated property.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class KeystoreOptValue<T, V : Any?>(private val value: Any?) : ReadOnlyProperty<T, V> {
    override fun getValue(
        thisRef: T,
        property: KProperty<*>
    ): V {
        @Suppress("UNCHECKED_CAST")
        return this.value as V
    }
}
