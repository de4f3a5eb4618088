/*
 * Supplies a required String configuration value to a delegated property. provideDelegate reads
 * the kebab-case key derived from the property name once, then wraps it in
 * NotarizationAppSpecificPasswordReqValue.
 */
package hydraulic.conveyor.config.views

import com.fasterxml.jackson.core.type.TypeReference
import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import hydraulic.config.read
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class NotarizationAppSpecificPasswordReq(private val config: Config) : PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, String>> {

    override fun provideDelegate(thisRef: Any?, property: KProperty<*>): ReadOnlyProperty<Any?, String> {
        val name = property.name.trimStart('_').toCasingStyle(CasingStyle.KEBAB_CASE)
        val typeReference = object : TypeReference<String>() {}.type
        val value: String = config.read(name, typeReference) as String?
            ?: throw ConfigException.Missing(config.origin(), name)
        return NotarizationAppSpecificPasswordReqValue(value)
    }
}
