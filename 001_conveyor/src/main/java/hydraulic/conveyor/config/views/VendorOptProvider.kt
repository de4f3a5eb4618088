/*
 * Chooses for each property how an optional string setting is served: read once at binding and
 * kept in VendorOptValue, or read anew on each access by VendorOptReader.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class VendorOptProvider<T, D>(private val preread: Boolean, private val config: Config): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T?>> {
    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, T?> {
        val name = property.name
        // Every leading underscore is stripped before kebab-casing, so a backing field `_vendor`
        // maps to the same key as `vendor`.
        val key = name.dropWhile { c -> c == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        return if (preread) {
            val value = config.read<T>(key, VendorOptPrereadType().type)
            VendorOptValue(value)
        } else {
            VendorOptReader(config, key)
        }
    }
}
