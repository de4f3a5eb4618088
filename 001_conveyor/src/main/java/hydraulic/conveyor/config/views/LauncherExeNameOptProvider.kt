/*
 * Builds the delegate for an optional String property, keyed by the property name, so `_x` and `x`
 * map to one key. The preread flag chooses between reading now and reading on every access.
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

class LauncherExeNameOptProvider<This, Derived : This>(
    private val preread: Boolean,
    private val config: Config,
) : PropertyDelegateProvider<This, ReadOnlyProperty<This, String?>> {
    override fun provideDelegate(
        thisRef: This,
        property: KProperty<*>,
    ): ReadOnlyProperty<This, String?> {
        // Config key: the property name without leading underscores, in kebab-case.
        val path = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        // Preread fixes the value while the owning object initialises, so read failures appear at
        // construction. The lazy branch rereads per access. Null is returned as is in both.
        return if (preread) {
            LauncherExeNameOptPreread<This, String?>(
                config.read(
                    path,
                    object : TypeToken<String?>() {}.type,
                ) as String?,
            )
        } else {
            LauncherExeNameOptLazy<This, String?>(
                config = config,
                path = path,
            )
        }
    }
}
