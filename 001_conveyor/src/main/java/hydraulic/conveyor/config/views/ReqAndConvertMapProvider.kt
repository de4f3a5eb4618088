/*
 * Reads a required value of a caller-chosen reflective Type, runs it through a caller-supplied
 * convert function, and exposes the result as a Map<String, String> property. Reading, conversion
 * and error reporting all happen once in provideDelegate, and ReqAndConvertMapValue only returns
 * the stored result.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.ConfigReaders
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ReqAndConvertMapProvider<T, D>(private val receiver: Config, private val type: Type, private val convert: (Any?) -> Any?) :
    PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Map<String, String>>> {
    override operator fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>,
    ): ReadOnlyProperty<Any?, Map<String, String>>
    {
        val key = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val raw = ConfigReaders.read<Any>(receiver, key, type)
            ?: throw ConfigException.Missing(receiver.origin(), key)
        // Conversion failures are reported as a bad value at the origin of the key.
        val converted = try {
            convert(raw)
        } catch (e: Exception) {
            // receiver.getValue(key).origin() ties the error to where the offending value was set.
            // If the exception has no message, a key "env" with an IllegalStateException yields
            // "env failed validation (IllegalStateException)".
            throw ConfigException.BadValue(
                receiver.getValue(key).origin(),
                key,
                e.message ?: "$key failed validation (${e.javaClass.simpleName})",
                e
            )
        }
        return ReqAndConvertMapValue<Any?, Map<String, String>>(converted)
    }
}
