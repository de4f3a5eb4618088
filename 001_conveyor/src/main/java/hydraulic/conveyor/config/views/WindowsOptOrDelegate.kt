/*
 * Supplies delegates for optional boolean settings that carry a default. The preread flag decides
 * whether the value is read once at binding time or left to a lookup property that receives the
 * path and default.
 */
package hydraulic.conveyor.config.views

import com.google.common.reflect.TypeToken
import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class WindowsOptOrDelegate(private val `preread`: Boolean,
                                        private val config: Config, private val default : Any) : PropertyDelegateProvider<Any?,ReadOnlyProperty<Any?,Any?>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Any?> {
        val name = property.name
        // The path is the property name without leading underscores, in kebab case.
        val path = name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)

        return if (preread) {
            // A null read is replaced by default before storing, and since default is non-null the
            // eager property never yields null.
            WindowsOptOrValueProperty(ConfigReaders.read<Any?>(config, path, object : TypeToken<Boolean>() {}.type) ?: default)
        } else {
            WindowsOptOrLookupProperty(config, path, default)
        }
    }
}
