package hydraulic.kotlin.utils

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property backed by the system property of the same name as the Kotlin property, falling back to [default] when
 * that is unset. Assigning the property sets the system property.
 */
class SystemPropertyDelegate<T : Any>(private val default: T, private val parse: (String) -> T) : ReadWriteProperty<Any?, T> {
    /**
     * Read on every access, so later changes to the system property are seen. An unparsable value
     * throws NumberFormatException for the int and long forms.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = System.getProperty(property.name)?.let(parse) ?: default

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        // Stored as toString, the form the parse functions read back.
        System.setProperty(property.name, value.toString())
    }
}

fun intSystemProperty(default: Int) = SystemPropertyDelegate(default, String::toInt)

fun longSystemProperty(default: Long) = SystemPropertyDelegate(default, String::toLong)
