/*
 * Reads the required reverse-DNS name once, while the owning object is constructed, and keeps it
 * in an AppConfigRdnsNameReqValue, so a missing key fails at construction and not at first use.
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

class AppConfigRdnsNameReq<T, D>(
    private val config: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, String> = run {
        // AppConfig's `rdnsName` reads the path made here; when read gives null,
        // ConfigException.Missing reports the section's origin with this path.
        val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        (config.read(path, AppConfigRdnsNameReqType().type)
            ?: throw ConfigException.Missing(config.origin(), path))
            .let(::AppConfigRdnsNameReqValue)
    }
}
