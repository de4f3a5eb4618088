/*
 * Supplies a delegate for a required config value. The key comes from the property name, the raw
 * value is read with the given type, and convert runs once. The result is frozen in a
 * ConvertedValue, and missing keys or failed conversions are raised as ConfigException subclasses.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class ReqAndConvertProvider<T, D>(private val config: Config, private val type: Type, private val convert: (Any) -> T):
                PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, T> {
        val name = property.name
        // Leading underscores are dropped before the kebab-case conversion, so properties named _x
        // and x read the same key.
        val key = name.dropWhile { c -> c == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        // A null read is reported as Missing against the whole config's origin rather than the
        // key's.
        val value = config.read<Any>(key, type) ?: throw ConfigException.Missing(config.origin(), key)
        try {
            val converted = convert(value)
            return ConvertedValue(converted)
        } catch (e: Exception) {
            // Conversion errors become BadValue at the key's own origin, and an exception without
            // a message gets a fallback naming the key and the exception class.
            val origin = config.getValue(key).origin()
            throw ConfigException.BadValue(origin, key, e.message ?: "$key failed validation (${e.javaClass.simpleName})", e)
        }
    }
}
