/*
 * Creates the delegate for an optional String property, keyed by the property name, so `_x` and
 * `x` use the same key. The preread flag selects an eager read now or a lazy read per access.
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

class LauncherMainClassOptProvider<This, Derived : This>(
    private val preread: Boolean,
    private val config: Config,
) : PropertyDelegateProvider<This, ReadOnlyProperty<This, String?>> {
    override fun provideDelegate(
        thisRef: This,
        property: KProperty<*>,
    ): ReadOnlyProperty<This, String?> {
        // Config key: the property name without leading underscores, in kebab-case.
        val path = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        // With preread, the config is read once as the owning object initialises, so a failing
        // read surfaces at construction. Otherwise every access reads again. Null passes through
        // unchanged.
        return if (preread) {
            LauncherMainClassOptPreread<This, String?>(
                config.read(
                    path,
                    object : TypeToken<String?>() {}.type,
                ) as String?,
            )
        } else {
            LauncherMainClassOptLazy<This, String?>(
                config = config,
                path = path,
            )
        }
    }
}
