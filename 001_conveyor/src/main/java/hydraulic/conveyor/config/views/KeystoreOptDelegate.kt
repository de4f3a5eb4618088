/*
 * Picks the delegate for a nullable SigningKeyConfig.KeyStoreOrHSMDriver property from the preread
 * flag. KeystoreOptValue holds a result read once, while KeystoreOptReader reads again on every
 * get.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.config.ConfigReaders
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class KeystoreOptDelegate<T, D : Any?>(private val preread: Boolean, private val config: Config) : PropertyDelegateProvider<T, ReadOnlyProperty<T, SigningKeyConfig.KeyStoreOrHSMDriver?>> {
    override fun provideDelegate(
        thisRef: T,
        property: KProperty<*>
    ): ReadOnlyProperty<T, SigningKeyConfig.KeyStoreOrHSMDriver?> {
        // dropWhile stops at the first character that is not an underscore, so "_key_store"
        // becomes "key_store" before the casing step; only leading underscores are removed.
        var key = property.name
        key = key.dropWhile { it == '_' }
        key = key.toCasingStyle(CasingStyle.KEBAB_CASE)
        return if (preread) {
            val v = ConfigReaders.read(config, key, KeystoreOptType().type)

            @Suppress("UNCHECKED_CAST")
            KeystoreOptValue<T, SigningKeyConfig.KeyStoreOrHSMDriver?>(v)
        } else {
            KeystoreOptReader<T, SigningKeyConfig.KeyStoreOrHSMDriver?>(config, key)
        }
    }
}
