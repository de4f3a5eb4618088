/*
 * Creates the delegate for a nullable AzureKeyVaultView property, deriving its config path from
 * the property name and choosing between an eager read and a deferred one.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AzureKeyVaultOptProvider<T, D>(
    private val preread: Boolean,
    private val config: Config
) :  PropertyDelegateProvider<T, ReadOnlyProperty<T, SigningKeyConfig.AzureKeyVaultView?>> {

    override fun provideDelegate(
        thisRef: T,
        property: KProperty<*>
    ): ReadOnlyProperty<T, SigningKeyConfig.AzureKeyVaultView?> {
        // Leading underscores are dropped before kebab-casing, so _fooBar maps to foo-bar.
        val path = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)

        return if (preread) {
            OptConstantProperty(config.read(path, optTypeRef<SigningKeyConfig.AzureKeyVaultView>().type))
        } else {
            // Deferred: the config and path are handed over unread.
            OptConfigProperty(config, path)
        }
    }
}
