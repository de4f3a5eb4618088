/*
 * Resolves an optional configuration value for a delegated property and passes it through a
 * caller-supplied converter. The key is the property name in kebab case, without leading
 * underscores, and it is read as the given Type. An absent value stays null and skips convert.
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

class FileAssociationOptAndConvertProvider(
    private val config: Config,
    private val type: Type,
    private val convert: (Any) -> String
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String?> {
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val value = config.read<Any>(name, type)?.let {
            try {
                convert(it)
            } catch (e: Exception) {
                throw ConfigException.BadValue(
                    name,
                    e.message ?: "$name failed validation (${e.javaClass.simpleName})",
                    e
                )
            }
        }
        return FileAssociationOptAndConvertValue(value)
    }
}
