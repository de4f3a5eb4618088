/*
 * Builds the delegate for a required URI setting keyed by the property name. It always reads
 * eagerly, so a missing value fails as soon as the property is initialised and never on a later
 * access.
 */
package hydraulic.conveyor.config.views

import com.google.common.reflect.TypeToken
import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.net.URI
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ElectronReqProvider<T, D>(val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, URI>> {
  override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, URI> {
    val path = property.name
      .trimStart('_')
      .toCasingStyle(CasingStyle.KEBAB_CASE)
    val type = object : TypeToken<URI?>() {}.type
    // A null read throws Missing with the config's origin and the kebab-case key, so the fixed
    // delegate can hold a non-null URI.
    val value = config.read<URI?>(path, type)
        ?: throw ConfigException.Missing(config.origin(), path)
    return ElectronReqFixed<Any?, URI>(value)
  }
}
