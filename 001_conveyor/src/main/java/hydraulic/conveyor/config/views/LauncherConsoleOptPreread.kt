/*
 * Delegate holding an optional Boolean read once beforehand. Every access returns that value, null
 * included.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LauncherConsoleOptPreread<This, V>(
    private val value: Boolean?,
) : ReadOnlyProperty<This, Boolean?> {
    override fun getValue(
        thisRef: This,
        property: KProperty<*>,
    ): Boolean? = value
}
