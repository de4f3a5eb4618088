/*
 * Delegate holding a class-path list that was read beforehand. Every access returns that same
 * list.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LauncherClassPathOptOrPreread<This, V>(
    private val value: List<String>,
) : ReadOnlyProperty<This, List<String>> {
    override fun getValue(
        thisRef: This,
        property: KProperty<*>,
    ): List<String> = value
}
