/*
 * Reads a required Config sub-section once, when the property is delegated, and wraps it in
 * JVMReqValue. An absent key throws ConfigException.Missing at that point rather than on a later
 * get.
 */
package hydraulic.conveyor.config.views

import com.fasterxml.jackson.core.type.TypeReference
import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class JVMReqProvider<T, D>(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Config>> {
    @Suppress("UNCHECKED_CAST")
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, Config> {
        // `_jvm` and `jvm` both map to key `jvm`, since leading underscores are trimmed before
        // kebab-casing.
        val key = toCasingStyle(property.name.trimStart('_'), CasingStyle.KEBAB_CASE)
        val v = ConfigReaders.read<Any>(config, key, object : TypeReference<Config>() {}.type)
        if(v == null) throw ConfigException.Missing(config.origin(), key)
        // The value delegate is typed over Any; the unchecked cast is sound only if the read
        // produced a Config.
        return JVMReqValue<T, D>(v) as ReadOnlyProperty<Any?, Config>
    }
}
