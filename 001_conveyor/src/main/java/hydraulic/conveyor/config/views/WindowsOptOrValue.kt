/*
 * Delegate that returns the non-null value it was built with, unchanged, on every access.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class WindowsOptOrValue<This, V : Any>(
    private val value: V,
) : ReadOnlyProperty<This, V> {
    override fun getValue(
        thisRef: This,
        property: KProperty<*>,
    ): V = value
}
