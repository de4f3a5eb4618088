/*
 * Reads a required string setting once, at delegation, runs a caller-supplied check on it, and
 * wraps it in FsnameReqAndAlsoValue. An absent key throws ConfigException.Missing. Any exception
 * from the check is rethrown as ConfigException.BadValue, so both failures surface while the owner
 * is constructed.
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

/**
 * The check's return value is ignored; only a thrown exception rejects the value.
 */
class FsnameReqAndAlsoProvider<T, D>(
    private val config: Config,
    private val check: (value: Any) -> Any?
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {
    @Suppress("UNCHECKED_CAST")
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, String> {
        val key = toCasingStyle(property.name.trimStart('_'), CasingStyle.KEBAB_CASE)
        val v = ConfigReaders.read<Any>(config, key, object : TypeReference<String>() {}.type)
        if(v == null) throw ConfigException.Missing(config.origin(), key)
        try {
            check(v)
        } catch (e: Exception) {
            // Points at the value's own origin rather than the section's. If the exception has no
            // message, the text names the key and exception class, e.g. `name failed validation
            // (IllegalStateException)`.
            throw ConfigException.BadValue(config.getValue(key).origin(), key, e.message ?: "${key} failed validation (${e::class.java.simpleName})", e)
        }
        return FsnameReqAndAlsoValue<T, D>(v) as ReadOnlyProperty<Any?, String>
    }
}
