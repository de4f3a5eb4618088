/*
 * Delegate holding an optional String read once beforehand. Every access returns it, null
 * included.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LauncherMainClassOptPreread<This, V>(
    private val value: String?,
) : ReadOnlyProperty<This, String?> {
    override fun getValue(
        thisRef: This,
        property: KProperty<*>,
    ): String? = value
}
