/*
 * Reads a required compression-level setting once, when the property is delegated, and wraps it in
 * CompressionLevelReqValue. An absent key throws ConfigException.Missing at that point, so the
 * owning object cannot be built without it.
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

class CompressionLevelReqProvider<T, D>(private val config: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, AppConfig.CompressionLevel>> {
    @Suppress("UNCHECKED_CAST")
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, AppConfig.CompressionLevel> {
        val key = toCasingStyle(property.name.trimStart('_'), CasingStyle.KEBAB_CASE)
        // The anonymous TypeReference subclass keeps the generic target type at run time and hands
        // it to ConfigReaders. The result is held as Any.
        val v = ConfigReaders.read<Any>(config, key, object : TypeReference<AppConfig.CompressionLevel>() {}.type)
        if(v == null) throw ConfigException.Missing(config.origin(), key)
        // The value delegate is typed over Any. The unchecked cast relabels it as a
        // CompressionLevel delegate, which is sound only if the read produced that type.
        return CompressionLevelReqValue<T, D>(v) as ReadOnlyProperty<Any?, AppConfig.CompressionLevel>
    }
}
