/*
 * Delegate returning the already-converted String it was given. Each access yields the same value.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class MacReqAndConvertValue<This, V>(
    private val value: String,
) : ReadOnlyProperty<This, String> {
    override fun getValue(
        thisRef: This,
        property: KProperty<*>,
    ): String = value
}
