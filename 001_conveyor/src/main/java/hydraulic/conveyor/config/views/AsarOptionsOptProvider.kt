/*
 * Builds the delegate for an optional Path setting that has no default, so a missing value stays
 * null in both modes. The key comes from the property name, and preread chooses between the fixed
 * and lookup delegates.
 */
package hydraulic.conveyor.config.views

import com.google.common.reflect.TypeToken
import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.nio.file.Path
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AsarOptionsOptProvider<T, D>(val preread: Boolean, val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, Path?>> {
  override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, Path?> {
    // Config key is the property name without leading underscores, in kebab case
    val path = property.name
      .trimStart('_')
      .toCasingStyle(CasingStyle.KEBAB_CASE)
    // Either read once now, or on every access
    return if (preread) {
      val type = object : TypeToken<Path?>() {}.type
      // Read errors surface here, during property initialisation, instead of on a later access.
      val value = config.read<Path?>(path, type)
      AsarOptionsOptFixed<Any?, Path?>(value)
    } else {
      AsarOptionsOptLookup<Any?, Path?>(config, path)
    }
  }
}
