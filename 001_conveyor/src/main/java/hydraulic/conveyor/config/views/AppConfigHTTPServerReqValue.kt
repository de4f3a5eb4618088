/*
 * Stores one HTTP server value read in advance and returns it unchanged each time; no type check
 * happens on the unchecked cast.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AppConfigHTTPServerReqValue<T, V>(
    private val value: T
) : ReadOnlyProperty<Any?, V> {
    override fun getValue(
        thisRef: Any?,
        property: KProperty<*>
    ): V {
        @Suppress("UNCHECKED_CAST")
        return value as V
    }
}
