/*
 * Yields an UpdatesMode delegate read from the key derived from the property name, falling back to
 * the supplied default, either fixed at declaration or read again on each access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class UpdatesModeProvider<T, D>(private val preread: Boolean,
                                private val config: Config,
                                private val defaultValue: Any?)
    : PropertyDelegateProvider<T, ReadOnlyProperty<T, AppConfig.UpdatesMode>> {

    override operator fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, AppConfig.UpdatesMode> {
        // Config key: property name without leading underscores, in kebab case
        val key = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        return if (preread) {
            // The cast is non-null, so if the read is null and defaultValue is null or not an
            // UpdatesMode, it throws; with preread that happens at declaration.
            val value = (config.read(key, AppConfig.UpdatesMode::class.java) ?: defaultValue) as AppConfig.UpdatesMode
            ReadOnlyProperty { _, _ -> value }
        } else {
            // Here the same lookup, default and cast run on every get, so that failure appears on
            // access.
            ReadOnlyProperty { _, _ -> (config.read(key, AppConfig.UpdatesMode::class.java) ?: defaultValue) as AppConfig.UpdatesMode }
        }
    }
}
