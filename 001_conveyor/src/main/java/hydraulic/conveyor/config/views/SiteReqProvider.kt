/*
 * Binds a property to a required config value read once when the delegate is bound; SiteReqValue
 * then hands back that same object on every read.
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

class SiteReqProvider<T, D>(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, SiteConfig>> {
    @Suppress("UNCHECKED_CAST")
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, SiteConfig> {
        // Leading underscores are dropped before kebab-casing, so `_baseUrl` looks up the
        // kebab-cased form of `baseUrl`.
        val key = toCasingStyle(property.name.trimStart('_'), CasingStyle.KEBAB_CASE)
        val v = ConfigReaders.read<Any>(config, key, object : TypeReference<SiteConfig>() {}.type)
        // An absent value fails when the delegate is bound, not at the first read.
        if(v == null) throw ConfigException.Missing(config.origin(), key)
        return SiteReqValue<T, D>(v) as ReadOnlyProperty<Any?, SiteConfig>
    }
}
