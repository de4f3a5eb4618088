/*
 * Builds the delegate behind a nullable SigningKeyConfig.AWSView property. It either reads the
 * config once up front (AWSOptValue) or reads it on every access (AWSOptReader).
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.config.ConfigReaders
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class AWSOptDelegate<T, D : Any?>(private val preread: Boolean, private val config: Config) : PropertyDelegateProvider<T, ReadOnlyProperty<T, SigningKeyConfig.AWSView?>> {
    override fun provideDelegate(
        thisRef: T,
        property: KProperty<*>
    ): ReadOnlyProperty<T, SigningKeyConfig.AWSView?> {
        // The config path comes from the property name. Leading underscores are stripped, so
        // "__aws" becomes "aws", and the rest then goes through toCasingStyle(KEBAB_CASE).
        var key = property.name
        key = key.dropWhile { it == '_' }
        key = key.toCasingStyle(CasingStyle.KEBAB_CASE)
        return if (preread) {
            val v = ConfigReaders.read(config, key, AWSOptType().type)

            @Suppress("UNCHECKED_CAST")
            AWSOptValue<T, SigningKeyConfig.AWSView?>(v)
        } else {
            AWSOptReader<T, SigningKeyConfig.AWSView?>(config, key)
        }
    }
}
