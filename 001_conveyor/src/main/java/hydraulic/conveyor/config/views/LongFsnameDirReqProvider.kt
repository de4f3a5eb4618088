/*
 * Reads a required string setting once, at delegation, and wraps it in LongFsnameDirReqValue. No
 * check is run on the string. An absent key throws ConfigException.Missing at that point, so the
 * owner cannot be constructed without it.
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

class LongFsnameDirReqProvider<T, D>(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    @Suppress("UNCHECKED_CAST")
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, String> {
        // Leading underscores are trimmed first, so `_longFsnameDir` and `longFsnameDir` both read
        // `long-fsname-dir`.
        val key = toCasingStyle(property.name.trimStart('_'), CasingStyle.KEBAB_CASE)
        val v = ConfigReaders.read<Any>(config, key, object : TypeReference<String>() {}.type)
        if(v == null) throw ConfigException.Missing(config.origin(), key)
        // Unchecked: the value delegate is typed over Any and is relabelled as a String delegate.
        return LongFsnameDirReqValue<T, D>(v) as ReadOnlyProperty<Any?, String>
    }
}
