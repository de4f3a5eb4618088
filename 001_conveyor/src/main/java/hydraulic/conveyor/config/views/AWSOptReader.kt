/*
 * Delegate that reads the AWS option from the config again at each property access, so every get
 * repeats the lookup instead of caching it.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AWSOptReader<T, V : Any?>(private val config: Config, private val path: String) : ReadOnlyProperty<T, V> {
    override fun getValue(
        thisRef: T,
        property: KProperty<*>
    ): V {
        val configValue = ConfigReaders.read(config, path, AWSOptReaderType().type)
        @Suppress("UNCHECKED_CAST")
        return configValue as V
    }
}
