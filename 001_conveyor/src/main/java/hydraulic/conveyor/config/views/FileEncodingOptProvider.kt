/*
 * Supplies a nullable string delegate read from the key derived from the property name, either
 * once up front or on every access, depending on preread.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class FileEncodingOptProvider<T, D>(private val preread: Boolean,
                               private val config: Config)
    : PropertyDelegateProvider<T, ReadOnlyProperty<T, String?>> {

    override operator fun provideDelegate(thisRef: T, property: KProperty<*>): ReadOnlyProperty<T, String?>  {
        // Config key: property name without leading underscores, in kebab case
        val key = property.name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)
        // With preread the string is fixed when the delegate is created; otherwise each get
        // repeats the lookup and reflects the config at access time.
        return if (preread) {
            val raw = config.read(key, String::class.java) as String?
            ReadOnlyProperty { _, _ -> raw }
        } else {
            ReadOnlyProperty { _, _ -> config.read(key, String::class.java) as String? }
        }
    }
}
