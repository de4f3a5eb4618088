/*
 * Reads a required integer setting once, when the property is delegated, and wraps it in
 * RevisionReqValue. An absent key throws ConfigException.Missing with the config's origin at that
 * point.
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

class RevisionReqProvider<T, D>(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Int>> {
    @Suppress("UNCHECKED_CAST")
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, Int> {
        // A property named `_revision` or `revision` reads the key `revision`.
        val key = toCasingStyle(property.name.trimStart('_'), CasingStyle.KEBAB_CASE)
        val v = ConfigReaders.read<Any>(config, key, object : TypeReference<Int>() {}.type)
        if(v == null) throw ConfigException.Missing(config.origin(), key)
        // The value delegate is typed over Any; the unchecked cast is sound only if the read
        // produced an Int.
        return RevisionReqValue<T, D>(v) as ReadOnlyProperty<Any?, Int>
    }
}
