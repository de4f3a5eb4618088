/*
 * Reads an optional string at the stored key on every access and falls back to the default on a
 * null read; the default may itself be null.
 */
package hydraulic.conveyor.config.views

import com.google.common.reflect.TypeToken
import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AsarOptionsOptOrStringLookup<T, V>(val config: Config, val path: String, val default: V) : ReadOnlyProperty<T, V> {
  override fun getValue(thisRef: T, property: KProperty<*>): V {
    val type = object : TypeToken<String?>() {}.type
    return (config.read<String?>(path, type) ?: default) as V
  }
}
