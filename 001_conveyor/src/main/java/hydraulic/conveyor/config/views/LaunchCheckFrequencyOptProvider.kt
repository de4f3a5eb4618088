/*
 * Provides a delegate for a nullable Int property read from the config key named after the
 * property. There is no default, so a null read stays null. When preread is true the read happens
 * once, at delegation time, and later accesses return that captured value.
 */
package hydraulic.conveyor.config.views

import com.fasterxml.jackson.core.type.TypeReference
import com.typesafe.config.Config

import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle

import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LaunchCheckFrequencyOptProvider(
    private val preread: Boolean,
    private val config: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Int?>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, Int?> {
        // The config key is the property name without leading underscores, in kebab case.
        val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val p = kotlin.properties.ReadOnlyProperty<Any?, Int?> { _, _ ->
            config.read(path, object : TypeReference<Int?>() {}.type)
        }

        // Prereading makes read errors surface when the delegating property is initialized rather
        // than on first access.
        return if (preread) {
            val value = p.getValue(null, property)

            kotlin.properties.ReadOnlyProperty { _, _ -> value }
        } else {
            p
        }
    }
}
