/*
 * Builds the delegate for a string-list setting that has a default, keyed by the property name.
 * When preread is set it reads and applies the default once; otherwise the lookup delegate repeats
 * the read on each access.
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

class AsarOptionsOptOrListProvider<T, D>(val preread: Boolean, val config: Config, val default: List<String>) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, List<String>>> {
  override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, List<String>> {
    // A leading underscore is dropped before the kebab-case conversion, so `_fooBar` and `fooBar`
    // share one key.
    val path = property.name
      .trimStart('_')
      .toCasingStyle(CasingStyle.KEBAB_CASE)
    return if (preread) {
      val type = object : TypeToken<List<String>?>() {}.type
      // Substituting the default here means the fixed delegate never sees a null list.
      val value = config.read<List<String>?>(path, type) ?: default
      AsarOptionsOptOrListFixed<Any?, List<String>>(value)
    } else {
      AsarOptionsOptOrListLookup<Any?, List<String>>(config, path, default)
    }
  }
}
