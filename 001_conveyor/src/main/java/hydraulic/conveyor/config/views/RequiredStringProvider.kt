/*
 * Provides a delegate for a mandatory string setting, read eagerly when the property is declared.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class RequiredStringProvider<T, D>(private val config: Config)
    : PropertyDelegateProvider<T, ReadOnlyProperty<T, String>> {

    override operator fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, String> {
        val raw: Any?
        // Config key: property name without leading underscores, in kebab case
        val key = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        raw = config.read(key, String::class.java)
        // A null read fails at once with ConfigException.Missing, reported against the config's
        // origin, so construction of the owning object stops instead of a later access failing.
        if (raw == null) {
            throw ConfigException.Missing(config.origin(), key)
        }
        return ReadOnlyProperty { _, _ -> raw as String }
    }
}
