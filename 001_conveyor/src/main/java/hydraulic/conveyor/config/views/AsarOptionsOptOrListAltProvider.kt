/*
 * Decides, for each delegated property, how a string-list setting with a default is read: once
 * while the delegate is created, or again on every access. The config key comes from the property
 * name, and each path falls back to the default when the read yields null.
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

class AsarOptionsOptOrListAltProvider<T, D>(val preread: Boolean, val config: Config, val default: List<String>) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>>> {
  override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, List<String>> {
    // For example, `_includeFiles` loses its underscore and becomes a kebab-case key such as
    // `include-files`.
    val path = property.name
      .trimStart('_')
      .toCasingStyle(CasingStyle.KEBAB_CASE)
    // Kotlin calls provideDelegate when the property is initialised, so the eager branch reports
    // any read error at that moment, while the lookup branch reports it on each access.
    return if (preread) {
      val type = object : TypeToken<List<String>?>() {}.type
      val value = config.read<List<String>?>(path, type) ?: default
      AsarOptionsOptOrListAltFixed<Any?, List<String>>(value)
    } else {
      AsarOptionsOptOrListAltLookup<Any?, List<String>>(config, path, default)
    }
  }
}
