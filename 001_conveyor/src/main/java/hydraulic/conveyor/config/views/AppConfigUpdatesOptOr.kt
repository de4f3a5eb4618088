/*
 * Gives each delegated property a reader for an optional updates-mode setting with a fallback
 * default. With preread set, the setting is read once, when the property is delegated. Otherwise
 * it is read again on every get. Either way, the key is the property name with leading underscores
 * trimmed and turned into kebab case, so `_updatesMode` reads `updates-mode`.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AppConfigUpdatesOptOr<T, D>(
    private val preread: Boolean,
    private val config: Config,
    private val default: Any?
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, AppConfig.UpdatesMode>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, AppConfig.UpdatesMode> = run {
        if (preread) {
            val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
            // A null read, meaning an absent key, takes the default. The result is then held by
            // the value delegate.
            val value = config.read(path, AppConfigUpdatesOptOrType().type) ?: default
            AppConfigUpdatesOptOrValue(value)
        } else {
            val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
            // Defers the read, so the default is applied on each get instead.
            AppConfigUpdatesOptOrLookup(config, path, default)
        }
    }
}
