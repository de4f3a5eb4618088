package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigValue
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.lang.reflect.Type
import kotlin.properties.PropertyDelegateProvider
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

// Property delegates that read a config key named after the property: leading `_` dropped, then kebab-cased, so
// `_mainClass` reads `main-class`.

/** The config key a delegated property reads. */
fun KProperty<*>.configKey(): String = name.dropWhile { it == '_' }.toCasingStyle(CasingStyle.KEBAB_CASE)

/** A required key, read when the delegate is bound: a missing key fails at construction with [ConfigException.Missing]. */
@OptIn(ExperimentalStdlibApi::class)
inline fun <reified T> Config.req(): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T>> = req(typeOf<T>().javaType)

fun <T> Config.req(type: Type) = PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T>> { _, property ->
    val key = property.configKey()
    // Read once when the delegate is bound, so the key must be present when the owning object is
    // constructed. A key set to null counts as missing.
    val value: T = read(key, type) ?: throw ConfigException.Missing(origin(), key)
    ReadOnlyProperty { _, _ -> value }
}

/** An optional key: null when absent. With [preread] it is read once when bound, otherwise on every access. */
@OptIn(ExperimentalStdlibApi::class)
inline fun <reified T> Config.opt(preread: Boolean = false): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T?>> =
    optOr(null, typeOf<T>().javaType, preread)

/** An optional key with a [default] for when it is absent. */
@OptIn(ExperimentalStdlibApi::class)
inline fun <reified T> Config.optOr(default: T, preread: Boolean = false): PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T>> =
    optOr(default, typeOf<T>().javaType, preread)

fun <T> Config.optOr(default: T, type: Type, preread: Boolean) = PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, T>> { _, property ->
    val key = property.configKey()
    // With preread, a bad value fails when the delegate is bound, as with req.
    if (preread) {
        val value = read(key, type) ?: default
        ReadOnlyProperty { _, _ -> value }
    } else {
        // Read and converted again on every access, so a bad value fails at that access, not at
        // construction.
        ReadOnlyProperty { _, _ -> read(key, type) ?: default }
    }
}

/**
 * A required key whose [ConfigValue] is turned into the property's value by [convert] when the delegate is bound; a
 * conversion failure becomes a [ConfigException.BadValue] pointing at the value.
 */
fun <R> Config.reqAndConvert(convert: (ConfigValue) -> R) = PropertyDelegateProvider<Any?, ReadOnlyProperty<Any?, R>> { _, property ->
    val key = property.configKey()
    val value = read<ConfigValue>(key) ?: throw ConfigException.Missing(origin(), key)
    val converted = try {
        convert(value)
    } catch (e: ConfigException) {
        // Config errors from [convert] already point at their origin, so they pass through as they
        // are.
        throw e
    } catch (e: Exception) {
        // Any other failure is reported at the value's origin. With no message, the text names the
        // key and class, e.g. `port failed validation (NumberFormatException)`.
        throw ConfigException.BadValue(value.origin(), key, e.message ?: "$key failed validation (${e.javaClass.simpleName})", e)
    }
    ReadOnlyProperty { _, _ -> converted }
}
