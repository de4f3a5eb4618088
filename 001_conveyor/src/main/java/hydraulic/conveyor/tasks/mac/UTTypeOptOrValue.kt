/*
 * Read-only property delegate that ignores its owner and property and returns the constructor
 * value.
 */
package hydraulic.conveyor.tasks.mac

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class UTTypeOptOrValue<T, V>(val value: Any): ReadOnlyProperty<T, Any> {
    override fun getValue(thisRef: T, property: KProperty<*>): Any {
        return value
    }
}
