/*
 * Builds the delegate for an optional string setting with no default, keyed by the property name.
 * With preread set it reads once; otherwise it uses the lookup delegate, which reads on every
 * access.
 */
package hydraulic.conveyor.config.views

import com.google.common.reflect.TypeToken
import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ElectronOptProvider<T, D>(val preread: Boolean, val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {
    override operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String?> {
        val path = property.name
            .trimStart('_')
            .toCasingStyle(CasingStyle.KEBAB_CASE)
        return if (preread) {
            val type = object : TypeToken<String?>() {}.type
            // A null read is kept as null, since this setting has no default.
            val value = config.read<String?>(path, type)
            ElectronOptFixed<Any?, String?>(value)
        } else {
            ElectronOptLookup<Any?, String?>(config, path)
        }
    }
}
