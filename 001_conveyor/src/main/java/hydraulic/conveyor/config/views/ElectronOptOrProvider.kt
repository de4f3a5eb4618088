/*
 * Builds the delegate for an optional Boolean setting with a nullable default, keyed by the
 * property name. With preread set it resolves the value once when the property is initialised;
 * otherwise it reads again on each access.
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

class ElectronOptOrProvider<T, D>(val preread: Boolean, val config: Config, val default: Boolean?) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Boolean?>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Boolean?> {
        val path = property.name
            .trimStart('_')
            .toCasingStyle(CasingStyle.KEBAB_CASE)
        return if (preread) {
            val type = object : TypeToken<Boolean?>() {}.type
            // The elvis operator applies only to a null read, so an explicit false in the config
            // wins over a true default.
            val value = config.read<Boolean?>(path, type) ?: default
            ElectronOptOrFixed<Any?, Boolean?>(value)
        } else {
            ElectronOptOrLookup<Any?, Boolean?>(config, path, default)
        }
    }
}
