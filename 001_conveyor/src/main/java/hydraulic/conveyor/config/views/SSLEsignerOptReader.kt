/*
 * Looks up the SSLEsigner option under the stored path at each property get. Whatever the read
 * returns is cast to V without a runtime check, since V is erased.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SSLEsignerOptReader<T, V : Any?>(private val config: Config, private val path: String) : ReadOnlyProperty<T, V> {
    override fun getValue(
        thisRef: T,
        property: KProperty<*>
    ): V {
        val configValue = ConfigReaders.read(config, path, SSLEsignerOptReaderType().type)
        @Suppress("UNCHECKED_CAST")
        return configValue as V
    }
}
