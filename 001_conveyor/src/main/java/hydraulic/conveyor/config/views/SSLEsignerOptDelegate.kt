/*
 * Resolves a nullable SigningKeyConfig.SSLEsignerView property to a config key, then wraps either
 * the value read now or a reader for later gets.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.config.ConfigReaders
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class SSLEsignerOptDelegate<T, D : Any?>(private val preread: Boolean, private val config: Config) : PropertyDelegateProvider<T, ReadOnlyProperty<T, SigningKeyConfig.SSLEsignerView?>> {
    override fun provideDelegate(
        thisRef: T,
        property: KProperty<*>
    ): ReadOnlyProperty<T, SigningKeyConfig.SSLEsignerView?> {
        var key = property.name
        key = key.dropWhile { it == '_' }
        key = key.toCasingStyle(CasingStyle.KEBAB_CASE)
        // Choosing preread trades one lookup at initialisation for a fixed value. The reader
        // branch defers the lookup and repeats it on each access.
        return if (preread) {
            val v = ConfigReaders.read(config, key, SSLEsignerOptType().type)

            @Suppress("UNCHECKED_CAST")
            SSLEsignerOptValue<T, SigningKeyConfig.SSLEsignerView?>(v)
        } else {
            SSLEsignerOptReader<T, SigningKeyConfig.SSLEsignerView?>(config, key)
        }
    }
}
