/*
 * Property delegate for an optional String. It reads the config at its path on every access and
 * returns null when the read gives null; there is no default.
 */
package hydraulic.conveyor.config.views

import com.google.common.reflect.TypeToken
import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LauncherExeNameOptLazy<This, V>(
    private val config: Config,
    private val path: String,
) : ReadOnlyProperty<This, String?> {
    override fun getValue(
        thisRef: This,
        property: KProperty<*>,
    ): String? =
        config.read(
            path,
            object : TypeToken<String?>() {}.type,
        ) as String?
}
