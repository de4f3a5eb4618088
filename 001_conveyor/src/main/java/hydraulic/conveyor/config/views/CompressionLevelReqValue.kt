package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Returns the CompressionLevel captured by CompressionLevelReqProvider on every read.
 */
class CompressionLevelReqValue<T, V>(private val value: Any) : ReadOnlyProperty<Any?, Any> {
    /**
     * Returns Any; the typed view comes from the provider's unchecked cast.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): Any {
        return value
    }
}
