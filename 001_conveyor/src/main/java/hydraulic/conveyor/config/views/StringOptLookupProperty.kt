/*
 * Re-reads the optional string at the stored path on every access, so any error from the read is
 * raised at access time rather than at binding.
 */
package hydraulic.conveyor.config.views

import com.google.common.reflect.TypeToken
import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class StringOptLookupProperty(private val config: Config, private val path: String) : ReadOnlyProperty<Any?, Any?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? = ConfigReaders.read<Any?>(config, path, object : TypeToken<String>() {}.type)
}
