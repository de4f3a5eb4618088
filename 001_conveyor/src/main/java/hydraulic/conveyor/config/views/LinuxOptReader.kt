/*
 * Reads an optional setting at a fixed path on every get. Nothing is cached, and an absent key
 * yields null.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class LinuxOptReader<T, V>(private val config: Config, private val path: String): ReadOnlyProperty<V, T?> {
    override operator fun getValue(thisRef: V, property: KProperty<*>): T? {
        return config.read<T>(path, LinuxOptReaderType().type)
    }
}
