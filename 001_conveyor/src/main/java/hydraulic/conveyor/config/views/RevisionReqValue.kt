package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Returns the Int captured by RevisionReqProvider; the same instance is returned on each read.
 */
class RevisionReqValue<T, V>(private val value: Any) : ReadOnlyProperty<Any?, Any> {
    /**
     * The Int arrives boxed as Any and is returned as the same boxed object.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any {
        return value
    }
}
