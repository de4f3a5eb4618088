/*
 * Reads a required Boolean from a Typesafe Config during property delegation, using
 * extractNativeLibrariesTypeToken, and wraps it in an ExtractNativeLibrariesReqValue so later
 * reads never touch the Config again.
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

class ExtractNativeLibrariesReqProvider<T, D>(private val receiver: Config) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Boolean>> {
    override operator fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>,
    ): ReadOnlyProperty<Any?, Boolean>
    {
        val key = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // A null result from ConfigReaders counts as absent and raises ConfigException.Missing,
        // tagged with the origin of the whole Config rather than of the key.
        return ConfigReaders.read(receiver, key, extractNativeLibrariesTypeToken())
            ?.let { ExtractNativeLibrariesReqValue<Any?, Boolean>(it) } ?: throw ConfigException.Missing(receiver.origin(), key)
    }
}
