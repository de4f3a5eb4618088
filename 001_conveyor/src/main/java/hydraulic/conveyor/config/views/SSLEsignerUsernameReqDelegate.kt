/*
 * Follows the same required-String pattern as the password delegate, but reads through
 * SSLEsignerUsernameReqType. There is no lazy path: the read always happens up front.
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

class SSLEsignerUsernameReqDelegate<T, D : Any?>(private val config: Config) : PropertyDelegateProvider<T, ReadOnlyProperty<T, String>> {
    override fun provideDelegate(
        thisRef: T,
        property: KProperty<*>
    ): ReadOnlyProperty<T, String> {
        var key = property.name
        key = key.dropWhile { it == '_' }
        key = key.toCasingStyle(CasingStyle.KEBAB_CASE)
        val v = ConfigReaders.read(config, key, SSLEsignerUsernameReqType().type)

        @Suppress("UNCHECKED_CAST")
        return if (v == null) {
            throw ConfigException.Missing(config.origin(), key)
        } else {
            SSLEsignerUsernameReqValue<T, String>(v)
        }
    }
}
