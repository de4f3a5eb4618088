/*
 * Holds a value read ahead of time and hands back that same object on every property access.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AWSOptValue<T, V : Any?>(private val value: Any?) : ReadOnlyProperty<T, V> {
    override fun getValue(
        thisRef: T,
        property: KProperty<*>
    ): V {
        @Suppress("UNCHECKED_CAST")
        return this.value as V
    }
}
