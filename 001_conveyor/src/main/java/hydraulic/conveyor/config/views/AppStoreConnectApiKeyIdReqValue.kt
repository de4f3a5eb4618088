/*
 * Holds the string resolved by AppStoreConnectApiKeyIdReq and returns it unchanged on every read.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AppStoreConnectApiKeyIdReqValue(private val value: String) : ReadOnlyProperty<Any?, String> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): String {
        return value
    }
}
