/*
 * Reads a raw value at the key taken from the property name, runs it through the given converter
 * once, and fixes the result in a constant delegate. Any failure in the converter becomes a
 * BadValue that names the key. The converter that turns asar settings into options can be passed
 * here.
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

/** Reads and converts the value once, reporting conversion failures as [ConfigException.BadValue]. */
class ElectronConvertProvider<T, D>(
        val config: Config,
        val type: Type,
        val convert: (T) -> ElectronConfig.AsarOptions?
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, ElectronConfig.AsarOptions?>> {
    override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, ElectronConfig.AsarOptions?> {
        val path = property.name
            .trimStart('_')
            .toCasingStyle(CasingStyle.KEBAB_CASE)

        // An absent value is not converted and stays null
        val converted: ElectronConfig.AsarOptions? = config.read<T?>(path, type)?.run {
            // Every exception is caught, including a BadValue from the converter, and wrapped
            // again with this key as its path.
            try {
                convert(this)
            } catch (e: Exception) {
                // When the cause has no message, the text falls back to the key and the
                // exception's simple class name, e.g. `asar failed validation
                // (IllegalStateException)`.
                throw ConfigException.BadValue(path, e.message ?: "$path failed validation (${e.javaClass.simpleName})", e)
            }
        }

        // The conversion has already run, so later accesses never convert again.
        return ElectronConvertedFixed<Any?, ElectronConfig.AsarOptions?>(converted)
    }
}
