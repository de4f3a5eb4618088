/*
 * Stores the result of a single earlier read and serves it to every access; no config is held
 * here.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SSLEsignerOptValue<T, V : Any?>(private val value: Any?) : ReadOnlyProperty<T, V> {
    override fun getValue(
        thisRef: T,
        property: KProperty<*>
    ): V {
        @Suppress("UNCHECKED_CAST")
        return this.value as V
    }
}
