/*
 * Returns the non-null string that its delegate already checked; the unchecked cast relies on that
 * earlier check.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SSLEsignerPasswordReqValue<T, V : Any?>(private val value: Any?) : ReadOnlyProperty<T, V> {
    override fun getValue(
        thisRef: T,
        property: KProperty<*>
    ): V {
        @Suppress("UNCHECKED_CAST")
        return value as V
    }
}
