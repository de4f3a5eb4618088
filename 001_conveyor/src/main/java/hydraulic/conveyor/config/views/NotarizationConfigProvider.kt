/*
 * Creates a delegate for an optional notarization setting: the raw value of the given type is read
 * and converted once, when the property is declared, then returned on every access. There is no
 * default, so a null read leaves the property null.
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

class NotarizationConfigProvider<T, D>(private val config: Config,
                                  private val type: Type,
                                  private val convert: (Any?) -> Any?)
    : PropertyDelegateProvider<T, ReadOnlyProperty<T, MacConfig.NotarizationConfig?>> {

    override operator fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, MacConfig.NotarizationConfig?> {
        // Config key: property name without leading underscores, in kebab case
        val key = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        // A null read skips convert entirely.
        val value: Any? = config.read<Any>(key, type)
            ?.let {
                try {
                    convert(it)
                } catch (e: Exception) {
                    // Converter failures are rethrown as BadValue carrying the key, so the error
                    // points at the setting.
                    throw ConfigException.BadValue(key, e.message ?: "$key failed validation (${e::class.java.simpleName})", e)
                }
            }

        // Only this cast is repeated per get; a converter returning another type fails at access.
        return ReadOnlyProperty { _, _ -> value as MacConfig.NotarizationConfig? }
    }
}
