/*
 * Holds the converted string, or null when the key was absent, and returns it on every read.
 */
package hydraulic.conveyor.config.views

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class FileAssociationOptAndConvertValue(private val converted: String?) : ReadOnlyProperty<Any?, String?> {
    override fun getValue(thisRef: Any?, property: KProperty<*>) = converted
}
