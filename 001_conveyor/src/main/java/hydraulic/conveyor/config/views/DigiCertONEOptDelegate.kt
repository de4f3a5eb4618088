/*
 * Supplies the delegate for a nullable SigningKeyConfig.DigiCertONEView property: either a fixed
 * value read now, or a reader that looks the key up on each access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.config.ConfigReaders
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class DigiCertONEOptDelegate<T, D : Any?>(private val preread: Boolean, private val config: Config) : PropertyDelegateProvider<T, ReadOnlyProperty<T, SigningKeyConfig.DigiCertONEView?>> {
    override fun provideDelegate(
        thisRef: T,
        property: KProperty<*>
    ): ReadOnlyProperty<T, SigningKeyConfig.DigiCertONEView?> {
        var key = property.name
        key = key.dropWhile { it == '_' }
        key = key.toCasingStyle(CasingStyle.KEBAB_CASE)
        // provideDelegate runs when the owning object initialises this property, so with preread
        // an exception from the read surfaces then; otherwise the lookup waits for the first get.
        return if (preread) {
            val v = ConfigReaders.read(config, key, DigiCertONEOptType().type)

            @Suppress("UNCHECKED_CAST")
            DigiCertONEOptValue<T, SigningKeyConfig.DigiCertONEView?>(v)
        } else {
            DigiCertONEOptReader<T, SigningKeyConfig.DigiCertONEView?>(config, key)
        }
    }
}
