/*
 * Property delegate that reads the value at path from config through ConfigReaders as Any, and
 * falls back to default whenever that read returns null.
 */
package hydraulic.conveyor.tasks.mac

import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class UTTypeConfigProperty<T, V> (val config: Config, val path: String, val default: Any): ReadOnlyProperty<T, Any> {
    override fun getValue(thisRef: T, property: KProperty<*>): Any {
        return ConfigReaders.read(config, path, Any::class.java) ?: default
    }
}
