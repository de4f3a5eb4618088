/*
 * Delegate that looks its value up in config on each access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SigningConfigViewOptOrReader<T, V>(
    private val config: Config,
    private val path: String,
    private val defaultValue: Any?,
) : ReadOnlyProperty<T, Any?> {
    override fun getValue(
        thisRef: T,
        property: KProperty<*>
    ): Any? {
        // A null read yields defaultValue, which may itself be null.
        return config.read(path, optOrReaderTypeRef<V>().type) ?: defaultValue
    }
}
