/*
 * Binds a property to a required list of strings, read once from a Typesafe Config with
 * stringListTypeToken. provideDelegate runs while the owner is constructed, so a missing key stops
 * construction instead of failing at first access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class JlinkFlagsReqProvider<T, D>(private val receiver: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>>> {
    override operator fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>,
    ): ReadOnlyProperty<Any?, List<String>>
    {
        // For example, "_jlinkFlags" loses its leading underscore before the casing step.
        val key = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        return ConfigReaders.read(receiver, key, stringListTypeToken())
            ?.let { JlinkFlagsReqValue<Any?, List<String>>(it) } ?: throw ConfigException.Missing(receiver.origin(), key)
    }
}
