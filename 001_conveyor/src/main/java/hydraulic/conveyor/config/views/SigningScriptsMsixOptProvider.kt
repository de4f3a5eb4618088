/*
 * Provides a delegate for an optional String property read from the config key named after the
 * property. Without preread, each access calls read again. With preread, provideDelegate reads
 * once and returns a delegate that hands back that stored value, which may be null.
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

class SigningScriptsMsixOptProvider(
    private val preread: Boolean,
    private val config: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, String?> {
        // The config key is the property name without leading underscores, in kebab case.
        val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val p = kotlin.properties.ReadOnlyProperty<Any?, String?> { _, _ ->
            config.read(path, object : TypeReference<String?>() {}.type)
        }

        return if (preread) {
            // thisRef is passed as null because the reader never looks at its receiver.
            val value = p.getValue(null, property)

            kotlin.properties.ReadOnlyProperty { _, _ -> value }
        } else {
            p
        }
    }
}
