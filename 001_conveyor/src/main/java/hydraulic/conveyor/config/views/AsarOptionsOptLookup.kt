/*
 * Reads an optional Path from the config at the stored key on every access, without caching, and
 * returns a null read as null.
 */
package hydraulic.conveyor.config.views

import com.google.common.reflect.TypeToken
import com.typesafe.config.Config
import hydraulic.config.read
import java.nio.file.Path
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AsarOptionsOptLookup<T, V>(val config: Config, val path: String) : ReadOnlyProperty<T, V> {
  override fun getValue(thisRef: T, property: KProperty<*>): V {
    // The anonymous TypeToken subclass keeps the nullable generic type at runtime so the read can
    // convert to Path.
    val type = object : TypeToken<Path?>() {}.type
    return config.read<Path?>(path, type) as V
  }
}
