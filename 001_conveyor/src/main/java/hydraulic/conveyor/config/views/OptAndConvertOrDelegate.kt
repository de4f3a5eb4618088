/*
 * Property delegate provider that reads an optional config value once at binding time, converts
 * it, substitutes a default where needed and serves the stored result through
 * OptAndConvertOrValueProperty.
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

/**
 * Reads an optional value and converts it, falling back to the default when absent or converted to null;
 * conversion failures are reported as ConfigException.BadValue.
 */
class OptAndConvertOrDelegate(private val config: Config, private val `type` : Type, private val `default` : Any?, private val `convert` : (Any) -> Any?) : PropertyDelegateProvider<Any?,ReadOnlyProperty<Any?,Any?>> {
    override fun provideDelegate(thisRef: Any?, property : KProperty<*>) : ReadOnlyProperty<Any?, Any?> {
        val name = property.name
        // The path is the property name without leading underscores, in kebab case.
        val path = name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        // The outer fallback covers a null read and the inner one covers a null conversion result,
        // so default is used in both cases and is never passed through convert.
        val converted = ConfigReaders.read<Any?>(config, path, type)?.let {
            try {
                // Because a null result is replaced as well, a converter can return null to choose
                // the default.
                convert(it) ?: default
            } catch (e: Exception) {
                // Any exception from convert is wrapped with the path, so errors point at the
                // offending key.
                throw ConfigException.BadValue(path, e.message ?: "$path failed validation (${e::class.java.simpleName})", e)
            }
        } ?: default
        return OptAndConvertOrValueProperty(converted)
    }
}
