/*
 * Provides a delegate for an optional signing-scripts property, deserialized from the config key
 * named after the property. The provider either returns a reader that runs on every access or,
 * when preread is set, reads once at delegation time and wraps the captured result, including
 * null.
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

class SigningConfigOptProvider(
    private val preread: Boolean,
    private val config: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, MacConfig.SigningScripts?>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, MacConfig.SigningScripts?> {
        // The config key is the property name without leading underscores, in kebab case.
        val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // The anonymous TypeReference subclass keeps the full target type at runtime, so read
        // knows what to build.
        val p = kotlin.properties.ReadOnlyProperty<Any?, MacConfig.SigningScripts?> { _, _ ->
            config.read(path, object : TypeReference<MacConfig.SigningScripts?>() {}.type)
        }

        return if (preread) {
            val value = p.getValue(null, property)

            kotlin.properties.ReadOnlyProperty { _, _ -> value }
        } else {
            p
        }
    }
}
