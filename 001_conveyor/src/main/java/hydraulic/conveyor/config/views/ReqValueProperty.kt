/*
 * Read-only delegate that returns the value it was constructed with on every read, whatever the
 * receiver.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class ReqValueProperty(private val value: Any?) : ReadOnlyProperty<Any?,Any?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any? {
        return value
    }
}
