/*
 * Reads the config value under a key taken from the property name, converts it and falls back to
 * the default when the read gives null, all once in provideDelegate, so conversion errors surface
 * when the property is declared.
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

class FileAssociationsProvider<T, D>(private val config: Config,
                                     private val type: Type,
                                     private val defaultValue: Any?,
                                     private val convert: (Any?) -> Any?)
    : PropertyDelegateProvider<T, ReadOnlyProperty<T, List<MacConfig.FileAssociation>>> {

    override operator fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, List<MacConfig.FileAssociation>> {
        // Config key: property name without leading underscores, in kebab case
        val key = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        val value: Any? = config.read<Any>(key, type)?.let {
            try {
                convert(it)
            } catch (e: Exception) {
                // Converter exceptions become BadValue naming the key; with no message, for a key
                // k the text reads "k failed validation (IllegalStateException)".
                throw ConfigException.BadValue(key, e.message ?: "$key failed validation (${e::class.java.simpleName})", e)
            }
        }.let { it ?: defaultValue }

        // The cast runs on each get, so a non-list default or converted value fails only at
        // access.
        return ReadOnlyProperty { _, _ -> value as List<MacConfig.FileAssociation> }
    }
}
