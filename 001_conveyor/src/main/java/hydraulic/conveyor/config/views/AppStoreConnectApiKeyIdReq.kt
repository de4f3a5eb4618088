/*
 * Supplies a required String configuration value to a delegated property. provideDelegate derives
 * a key from the property name, reads it from the Config once, and wraps it in
 * AppStoreConnectApiKeyIdReqValue, which returns it on every later read.
 */
package hydraulic.conveyor.config.views

import com.fasterxml.jackson.core.type.TypeReference
import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AppStoreConnectApiKeyIdReq(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String> {
        // Leading underscores are dropped before the kebab-case conversion, so a property named
        // _apiKeyId is looked up as api-key-id.
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val typeReference = object : TypeReference<String>() {}.type
        val value: String = config.read(name, typeReference) as String?
            ?: throw ConfigException.Missing(config.origin(), name)
        return AppStoreConnectApiKeyIdReqValue(value)
    }
}
