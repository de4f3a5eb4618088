/*
 * Property delegate provider that reads and converts an optional config value once, when the
 * property is bound, and then serves that fixed result on every read through
 * OptAndConvertValueProperty.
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
 * Reads an optional value and converts it, reporting conversion failures as ConfigException.BadValue.
 */
class OptAndConvertDelegate(private val config: Config, private val `type` : Type, private val `convert` : (Any) -> Any?) : PropertyDelegateProvider<Any?,ReadOnlyProperty<Any?,Any?>> {
    override fun provideDelegate(thisRef: Any?, property : KProperty<*>) : ReadOnlyProperty<Any?, Any?> {
        val name = property.name
        // The config path is the property name with leading underscores dropped, converted to
        // kebab case; for example, _fooBar reads foo-bar.
        val path = name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        // A null read skips conversion and leaves the property null, and convert may itself return
        // null.
        val converted = ConfigReaders.read<Any?>(config, path, type)?.let {
            try {
                convert(it)
            } catch (e: Exception) {
                // If the failing exception has no message, the fallback names the path and the
                // exception's class, for example "foo-bar failed validation
                // (IllegalArgumentException)".
                throw ConfigException.BadValue(path, e.message ?: "$path failed validation (${e::class.java.simpleName})", e)
            }
        }
        return OptAndConvertValueProperty(converted)
    }
}
