/*
 * Binds a property to a required string list that must pass a check the caller gives; the list is
 * read and checked once when the delegate is bound, and StringListReqAndAlsoValue returns it
 * afterwards.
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

class StringListReqAndAlsoProvider<T, D>(
    private val config: Config,
    private val check: (value: Any) -> Any?
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>>> {
    @Suppress("UNCHECKED_CAST")
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, List<String>> {
        val key = toCasingStyle(property.name.trimStart('_'), CasingStyle.KEBAB_CASE)
        val v = ConfigReaders.read<Any>(config, key, object : TypeReference<List<String>>() {}.type)
        if(v == null) throw ConfigException.Missing(config.origin(), key)
        try {
            // The check's result is ignored; only a thrown exception rejects the value.
            check(v)
        } catch (e: Exception) {
            // The error points at where the key was set; a check that throws
            // IllegalArgumentException with no message on key `foo` reports `foo failed validation
            // (IllegalArgumentException)`.
            throw ConfigException.BadValue(config.getValue(key).origin(), key, e.message ?: "${key} failed validation (${e::class.java.simpleName})", e)
        }
        return StringListReqAndAlsoValue<T, D>(v) as ReadOnlyProperty<Any?, List<String>>
    }
}
