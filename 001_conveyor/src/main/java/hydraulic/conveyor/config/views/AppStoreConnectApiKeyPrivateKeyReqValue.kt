/*
 * Holds the Path resolved by AppStoreConnectApiKeyPrivateKeyReq and returns that same Path object
 * on every read.
 */
package hydraulic.conveyor.config.views

import java.nio.file.Path
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AppStoreConnectApiKeyPrivateKeyReqValue(private val value: Path) : ReadOnlyProperty<Any?, Path> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Path {
        return value
    }
}
