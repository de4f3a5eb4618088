/*
 * Supplies a required Path configuration value to a delegated property. provideDelegate turns the
 * property name into a kebab-case key, reads it as a Path, and wraps it in
 * AppStoreConnectApiKeyPrivateKeyReqValue for later reads.
 */
package hydraulic.conveyor.config.views

import com.fasterxml.jackson.core.type.TypeReference
import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.nio.file.Path
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AppStoreConnectApiKeyPrivateKeyReq(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Path>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Path> {
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val typeReference = object : TypeReference<Path>() {}.type
        val value: Path = config.read(name, typeReference) as Path?
            ?: throw ConfigException.Missing(config.origin(), name)
        return AppStoreConnectApiKeyPrivateKeyReqValue(value)
    }
}
