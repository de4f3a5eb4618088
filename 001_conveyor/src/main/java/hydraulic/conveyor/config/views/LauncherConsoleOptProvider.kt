/*
 * Builds the delegate for an optional Boolean property, keyed by the property name, so `_x` and
 * `x` share one key. The preread flag decides whether the config is read now or on each access.
 */
package hydraulic.conveyor.config.views

import com.google.common.reflect.TypeToken
import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LauncherConsoleOptProvider<This, Derived : This>(
    private val preread: Boolean,
    private val config: Config,
) : PropertyDelegateProvider<This, ReadOnlyProperty<This, Boolean?>> {
    override fun provideDelegate(
        thisRef: This,
        property: KProperty<*>,
    ): ReadOnlyProperty<This, Boolean?> {
        // Config key: the property name without leading underscores, in kebab-case.
        val path = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        // With preread, the value is fixed when the owning object initialises, and any read
        // failure shows up then. Otherwise each access reads again. A null result passes through
        // unchanged either way.
        return if (preread) {
            LauncherConsoleOptPreread<This, Boolean?>(
                config.read(
                    path,
                    object : TypeToken<Boolean?>() {}.type,
                ) as Boolean?,
            )
        } else {
            LauncherConsoleOptLazy<This, Boolean?>(
                config = config,
                path = path,
            )
        }
    }
}
