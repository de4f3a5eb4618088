/*
 * Property delegate that reads a list of strings from the config at its path on every access,
 * rather than once. When the read gives null, it returns the default list given at construction.
 */
package hydraulic.conveyor.config.views

import com.google.common.reflect.TypeToken
import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LauncherClassPathOptOrLazy<This, V>(
    private val config: Config,
    private val path: String,
    private val default: List<String>,
) : ReadOnlyProperty<This, List<String>> {
    override fun getValue(
        thisRef: This,
        property: KProperty<*>,
    ): List<String> =
        config.read(
            path,
            object : TypeToken<List<String>?>() {}.type,
        ) as List<String>? ?: default
}
