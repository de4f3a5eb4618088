/*
 * Supplies delegates for optional string settings. The preread flag decides whether the value is
 * read once when the property is bound or looked up again on each access.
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

class StringOptDelegate(private val `preread`: Boolean,
                                     private val config: Config) : PropertyDelegateProvider<Any?,ReadOnlyProperty<Any?,Any?>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Any?> {
        val name = property.name
        // The path is the property name without leading underscores, in kebab case.
        val path = name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)

        // With preread, any error from the read surfaces when the delegate is created; otherwise
        // it surfaces on each get.
        return if (preread) {
            StringOptValueProperty(ConfigReaders.read<Any?>(config, path, object : TypeToken<String>() {}.type))
        } else {
            StringOptLookupProperty(config, path)
        }
    }
}
