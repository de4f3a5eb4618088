/*
 * Builds Boolean property delegates from config with a fallback default; preread picks a value
 * fixed at delegate creation, otherwise a reader that repeats the lookup on every access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SigningConfigViewOptOrProvider<T, D>(
    private val preread: Boolean,
    private val config: Config,
    private val defaultValue: Any
) :  PropertyDelegateProvider<T, ReadOnlyProperty<T, Boolean>> {

    /**
     * The delegate classes declare Any? as their value type, so each result is cast to the Boolean
     * property type without a runtime check.
     */
    @Suppress("UNCHECKED_CAST")
    override fun provideDelegate(
        thisRef: T,
        property: KProperty<*>
    ): ReadOnlyProperty<T, Boolean> {
        val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)

        return if (preread) {
            SigningConfigViewOptOrValue<T, Boolean>(config.read(path, optOrTypeRef<Boolean>().type) ?: defaultValue) as ReadOnlyProperty<T, Boolean>
        } else {
            SigningConfigViewOptOrReader<T, Boolean>(config, path, defaultValue) as ReadOnlyProperty<T, Boolean>
        }
    }
}
