package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Reads the key on each access and returns the default when the result is null.
 */
class WindowsOptOrLazy<This, V : Any>(
    private val config: Config,
    private val path: String,
    private val default: V,
) : ReadOnlyProperty<This, V> {
    /**
     * Non-null result: a null read always yields the default instance.
     */
    override fun getValue(
        thisRef: This,
        property: KProperty<*>,
    ): V =
        config.read(
            path,
            // The default's class is the value's type: a token of the type variable V can't be made at run time.
            default.javaClass,
        ) as V? ?: default
}
