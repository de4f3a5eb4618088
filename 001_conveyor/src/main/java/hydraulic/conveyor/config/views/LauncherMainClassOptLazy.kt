/*
 * Property delegate for an optional String that rereads the config at its path on each access. A
 * null read is returned as null, with no fallback.
 */
package hydraulic.conveyor.config.views

import com.google.common.reflect.TypeToken
import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LauncherMainClassOptLazy<This, V>(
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
