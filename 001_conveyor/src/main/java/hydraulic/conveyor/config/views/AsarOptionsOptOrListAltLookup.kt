/*
 * Reads a string list from the config at the stored key on every access, and returns the stored
 * default whenever the read yields null.
 */
package hydraulic.conveyor.config.views

import com.google.common.reflect.TypeToken
import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AsarOptionsOptOrListAltLookup<T, V>(val config: Config, val path: String, val default: V) : ReadOnlyProperty<T, V> {
  override fun getValue(thisRef: T, property: KProperty<*>): V {
    val type = object : TypeToken<List<String>?>() {}.type
    return (config.read<List<String>?>(path, type) ?: default) as V
  }
}
