/*
 * Holds the string resolved by ExternalNotarizationScriptReq and returns it unchanged on every
 * read.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ExternalNotarizationScriptReqValue(private val value: String) : ReadOnlyProperty<Any?, String> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): String {
        return value
    }
}
