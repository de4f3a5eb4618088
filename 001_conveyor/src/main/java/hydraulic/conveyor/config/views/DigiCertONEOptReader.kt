/*
 * Read-through delegate: getValue calls ConfigReaders.read with the stored path every time, so
 * nothing is cached and each access can throw whatever that read throws.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class DigiCertONEOptReader<T, V : Any?>(private val config: Config, private val path: String) : ReadOnlyProperty<T, V> {
    override fun getValue(
        thisRef: T,
        property: KProperty<*>
    ): V {
        val configValue = ConfigReaders.read(config, path, DigiCertONEOptReaderType().type)
        @Suppress("UNCHECKED_CAST")
        return configValue as V
    }
}
