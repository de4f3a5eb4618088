/*
 * Builds a property delegate that reads the value under a key taken from the property name, passes
 * it through the conversion and returns a delegate that holds the result. The config is read and
 * converted once, when the delegate is provided, so a missing or invalid value fails at
 * declaration rather than on a later read.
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

class JVMMacConfigProvider<T, D>(
        private val config: Config,
        private val type: Type,
        private val convert: (from: Any) -> Any
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, JVMConfig.Mac>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, JVMConfig.Mac> {
        // The config key is the property name without leading underscores, in kebab-case.
        val key = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        // A key that is absent makes ConfigReaders return null, which is reported as Missing
        // against the config's own origin.
        val fromConfig = ConfigReaders.read<Any>(config, key, type) ?: throw ConfigException.Missing(config.origin(), key)
        val value = try {
            convert(fromConfig)
        } catch (e: Exception) {
            // Conversion errors become BadValue tied to the value's origin, and the message falls
            // back to the key and exception class when the exception has none.
            throw ConfigException.BadValue(
                config.getValue(key).origin(),
                key,
                e.message ?: "$key failed validation (${e.javaClass.simpleName})",
                e
            )
        }

        // The converted value is stored as-is, and every read of the property returns it as
        // JVMConfig.Mac.
        return JVMMacConfigValue<JVMConfig.Mac, Any?>(converted = value)
    }
}
