/*
 * Decides, for each delegated property, how its class-path list is read. The config key comes from
 * the property name, so `_x` and `x` share one key. The preread flag picks an eager or a lazy
 * delegate, and both fall back to the default when the read gives null.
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

class LauncherClassPathOptOrProvider<This, Derived : This>(
    private val preread: Boolean,
    private val config: Config,
    private val default: List<String>,
) : PropertyDelegateProvider<This, ReadOnlyProperty<This, List<String>>> {
    override fun provideDelegate(
        thisRef: This,
        property: KProperty<*>,
    ): ReadOnlyProperty<This, List<String>> {
        // Config key: the property name without leading underscores, in kebab-case.
        val path = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        // With preread, the read happens once, here, while the owning object is initialised, so a
        // read failure surfaces at construction. The lazy branch defers that to each access.
        return if (preread) {
            LauncherClassPathOptOrPreread<This, List<String>>(
                config.read(
                    path,
                    object : TypeToken<List<String>?>() {}.type,
                ) as List<String>? ?: default,
            )
        } else {
            LauncherClassPathOptOrLazy<This, List<String>>(
                config = config,
                path = path,
                default = default,
            )
        }
    }
}
