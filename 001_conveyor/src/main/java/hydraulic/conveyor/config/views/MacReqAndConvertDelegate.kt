/*
 * Provides the delegate for a required setting. The setting is read with the given Type and turned
 * into a String by `convert`, both only once, when the owning object initialises. The result is
 * held in a MacReqAndConvertValue, so later accesses never reread or reconvert.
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

class MacReqAndConvertDelegate<This, Derived : This>(
    private val config: Config,
    private val type: Type,
    private val convert: (Any) -> String,
) : PropertyDelegateProvider<This, ReadOnlyProperty<This, String>> {
    override fun provideDelegate(
        thisRef: This,
        property: KProperty<*>,
    ): ReadOnlyProperty<This, String> {
        // Config key: the property name without leading underscores, in kebab-case.
        val path = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        // A null read counts as missing and throws ConfigException.Missing, tagged with the whole
        // config's origin.
        val value: Any =
            config.read(
                path,
                type,
            ) ?: throw ConfigException.Missing(config.origin(), path)
        return MacReqAndConvertValue<This, String>(
            value =
                try {
                    convert(value)
                } catch (e: Exception) {
                    val origin = config.getValue(path).origin()
                    // For example, if `convert` throws an IllegalStateException with no message
                    // for key `x`, the message becomes "x failed validation
                    // (IllegalStateException)". It is reported at the value's own origin.
                    val message = e.message ?: "$path failed validation (${e.javaClass.simpleName})"
                    throw ConfigException.BadValue(origin, path, message, e)
                },
        )
    }
}
