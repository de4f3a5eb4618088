/*
 * Supplies a Boolean property delegate whose value comes from the config key derived from the
 * property's name. It falls back to the constructor's default when the read yields null. With
 * preread set, the value is read once when the delegate is created; otherwise each property access
 * reads the config again.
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

class BlockStartOptOrProvider(
    private val preread: Boolean,
    private val config: Config,
    private val default: Boolean
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Boolean>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, Boolean> {
        // The config key is the property name without leading underscores, in kebab case.
        val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // Both arguments are ignored, so this reader also works with the null receiver used when
        // prereading.
        val p = kotlin.properties.ReadOnlyProperty<Any?, Boolean> { _, _ ->
            config.read<Boolean?>(path, object : TypeReference<Boolean?>() {}.type) ?: default
        }

        return if (preread) {
            val value  = p.getValue(null, property)

            kotlin.properties.ReadOnlyProperty { _, _ -> value }
        } else {
            p
        }
    }
}
