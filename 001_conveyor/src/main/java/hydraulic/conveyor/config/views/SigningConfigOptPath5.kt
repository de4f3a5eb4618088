/*
 * Lazy delegate over a fixed path: each getValue reads it through SigningConfigOptPathType5. The
 * path is used as given, without the underscore and casing steps that the delegate providers
 * apply.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SigningConfigOptPath5<T, V : Any?>(private val config: Config, private val path: String) : ReadOnlyProperty<T, V> {
    override fun getValue(
        thisRef: T,
        property: KProperty<*>
    ): V {
        val configValue = ConfigReaders.read(config, path, SigningConfigOptPathType5().type)
        @Suppress("UNCHECKED_CAST")
        return configValue as V
    }
}
