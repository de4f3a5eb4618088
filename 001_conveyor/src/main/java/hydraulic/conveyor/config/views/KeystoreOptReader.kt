/*
 * Delegate that keeps only the config and path and asks ConfigReaders for the keystore option each
 * time the property is read, with no caching between calls.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class KeystoreOptReader<T, V : Any?>(private val config: Config, private val path: String) : ReadOnlyProperty<T, V> {
    override fun getValue(
        thisRef: T,
        property: KProperty<*>
    ): V {
        val configValue = ConfigReaders.read(config, path, KeystoreOptReaderType().type)
        @Suppress("UNCHECKED_CAST")
        return configValue as V
    }
}
