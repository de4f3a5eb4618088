package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** A property which ignores its argument and just returns a fixed value. */
internal class ConstantProperty<T>(private val converted: T) : ReadOnlyProperty<Any?, T> {
    /**
     * The same instance is returned on every read, for any receiver and any property.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>) = converted
}
