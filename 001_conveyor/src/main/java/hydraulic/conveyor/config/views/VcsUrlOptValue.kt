/*
 * Returns the value VcsUrlOptProvider read at binding time, unchanged, on every access.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class VcsUrlOptValue<T, V>(private val value: T): ReadOnlyProperty<V, T?> {
    override operator fun getValue(thisRef: V, property: KProperty<*>): T? {
        return value
    }
}
