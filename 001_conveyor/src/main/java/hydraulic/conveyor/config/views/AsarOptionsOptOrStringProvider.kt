/*
 * Builds the delegate for an optional string setting with a nullable default, keyed by the
 * property name. It either resolves the value once when the property is initialised, or defers the
 * read to each access.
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

class AsarOptionsOptOrStringProvider<T, D>(val preread: Boolean, val config: Config, val default: String?) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String?>> {
  override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String?> {
    val path = property.name
      .trimStart('_')
      .toCasingStyle(CasingStyle.KEBAB_CASE)
    return if (preread) {
      val type = object : TypeToken<String?>() {}.type
      // If both the read and the default are null, the fixed delegate holds null.
      val value = config.read<String?>(path, type) ?: default
      AsarOptionsOptOrStringFixed<Any?, String?>(value)
    } else {
      AsarOptionsOptOrStringLookup<Any?, String?>(config, path, default)
    }
  }
}
