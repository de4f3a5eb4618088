/*
 * Chooses how an optional Windows section is read for a delegated property. With preread true, it
 * is read once, now. Otherwise it is read on each get. No default is applied, so an absent key
 * yields null. The key is the property name with leading underscores trimmed, in kebab case.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AppConfigWindowsOpt<T, D>(
    private val preread: Boolean,
    private val config: Config
) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, WindowsConfig?>> {
    override fun provideDelegate(
        thisRef: Any?,
        property: KProperty<*>
    ): ReadOnlyProperty<Any?, WindowsConfig?> = run {
        if (preread) {
            val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
            val value = config.read(path, AppConfigWindowsOptType().type)
            AppConfigWindowsOptValue(value)
        } else {
            val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
            // T appears in no constructor parameter, so the compiler cannot infer it and both type
            // arguments are given.
            AppConfigWindowsOptLookup<WindowsConfig?, WindowsConfig?>(config, path)
        }
    }
}
