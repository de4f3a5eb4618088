package hydraulic.conveyor.config.views

import com.fasterxml.jackson.core.type.TypeReference
import com.google.common.reflect.TypeToken
import com.typesafe.config.Config
import hydraulic.config.ConfigReaders
import hydraulic.config.read
import java.lang.reflect.Type
import java.nio.file.Path
import kotlin.properties.ReadOnlyProperty

// The types the property delegates in this package read their values as. A holder with a TypeToken lets the reader
// infer the value's type; the others give a plain java.lang.reflect.Type for readers whose type argument is given.

/** Reads [path] as the type [type] captures, or null if it is absent or null. */
internal fun <T> Config.read(path: String, type: TypeToken<T>): T? = ConfigReaders.read(this, path, type.type)

/**
 * Lets callers write ConfigReaders.read(config, key, someTypeToken()) and get T? back, typed by
 * the token's argument.
 */
internal fun <T> ConfigReaders.read(config: Config, path: String, type: TypeToken<T>): T? = read(config, path, type.type)

/**
 * Each call makes a new anonymous subclass, whose generic superclass is how the TypeToken keeps
 * Boolean or List<String> at run time.
 */
fun extractNativeLibrariesTypeToken() = object : TypeToken<Boolean>() {}
fun stripDebugInfoTypeToken() = object : TypeToken<Boolean>() {}
fun stringListTypeToken() = object : TypeToken<List<String>>() {}
fun constantAppArgumentsTypeToken() = object : TypeToken<List<String>>() {}
fun unwantedJDKFilesTypeToken() = object : TypeToken<List<String>>() {}
fun stringSetTypeToken() = object : TypeToken<Set<String>>() {}
/**
 * T is reified and inlined at each call site, so the anonymous subclass captures the caller's
 * concrete type, not a type variable.
 */
inline fun <reified T> optTypeRef() = object : TypeToken<T>() {}
inline fun <reified T> optOrTypeRef() = object : TypeToken<T>() {}

/**
 * For readers whose value type is a type variable, which no token can capture at run time: the value is read as it is
 * stored (String, Boolean, number, list or map), which is what those readers serve.
 */
@Suppress("unused")
fun <V> optOrReaderTypeRef() = object : TypeReference<Any>() {}

/**
 * Each holder builds a new token per instance; callers reach it as AppConfigXType().type.
 */
class AppConfigVersionReqType { val type = object : TypeToken<String>() {} }
class AppConfigDisplayNameReqType { val type = object : TypeToken<String>() {} }
class AppConfigRdnsNameReqType { val type = object : TypeToken<String>() {} }
class AppConfigHTTPServerReqType { val type = object : TypeToken<HTTPServerConfig>() {} }
class AppConfigDeployReqType { val type = object : TypeToken<DeployConfig>() {} }
class AppConfigMacOptType { val type = object : TypeToken<MacConfig>() {} }
class AppConfigWindowsOptType { val type = object : TypeToken<WindowsConfig>() {} }
class AppConfigWindowsOptLookupType { val type = object : TypeToken<WindowsConfig>() {} }
class AppConfigUpdatesOptOrType { val type = object : TypeToken<AppConfig.UpdatesMode>() {} }
class AppConfigUpdatesOptOrLookupType { val type = object : TypeToken<AppConfig.UpdatesMode>() {} }
class SSLEsignerUsernameReqType { val type = object : TypeToken<String>() {} }
class SSLEsignerPasswordReqType { val type = object : TypeToken<String>() {} }
class KeystoreOptType { val type = object : TypeToken<SigningKeyConfig.KeyStoreOrHSMDriver>() {} }
class SSLEsignerOptType { val type = object : TypeToken<SigningKeyConfig.SSLEsignerView>() {} }
class AWSOptType { val type = object : TypeToken<SigningKeyConfig.AWSView>() {} }
class DigiCertONEOptType { val type = object : TypeToken<SigningKeyConfig.DigiCertONEView>() {} }
class KeystoreOptReaderType { val type = object : TypeToken<SigningKeyConfig.KeyStoreOrHSMDriver>() {} }
class SSLEsignerOptReaderType { val type = object : TypeToken<SigningKeyConfig.SSLEsignerView>() {} }
class AWSOptReaderType { val type = object : TypeToken<SigningKeyConfig.AWSView>() {} }
class DigiCertONEOptReaderType { val type = object : TypeToken<SigningKeyConfig.DigiCertONEView>() {} }
class SigningConfigOptPathType5 { val type = object : TypeToken<Path>() {} }
/**
 * These hold a raw Class, which carries no type arguments; every type named here is non-generic,
 * so the Class is the whole type.
 */
class VendorOptPrereadType { val type: Type = String::class.java }
class VcsUrlOptPrereadType { val type: Type = String::class.java }
class LinuxOptPrereadType { val type: Type = LinuxConfig::class.java }
class VendorOptReaderType { val type: Type = String::class.java }
class VcsUrlOptReaderType { val type: Type = String::class.java }
class LinuxOptReaderType { val type: Type = LinuxConfig::class.java }
class OptReaderType4 { val type: Type = String::class.java }

/** A value read when the delegate was bound. */
class OptConstantProperty<V>(private val value: V?) : ReadOnlyProperty<Any?, V?> {
    override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>) = value
}

/** Reads [path] as [V] on every access. */
@Suppress("FunctionName")
inline fun <reified V> OptConfigProperty(config: Config, path: String) = ReadOnlyProperty<Any?, V?> { _, _ -> config.read<V>(path) }

/**
 * WindowsOptOrDelegate builds this with its default already applied; that default is non-null, so
 * the value held from there is never null.
 */
class WindowsOptOrValueProperty(private val value: Any?) : ReadOnlyProperty<Any?, Any?> {
    override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>) = value
}

/** Reads the Boolean at [path] on every access, [default] when it is absent. */
class WindowsOptOrLookupProperty(private val config: Config, private val path: String, private val default: Any) : ReadOnlyProperty<Any?, Any?> {
    /**
     * Only a null read falls back to default, and the default is returned as given, whatever its
     * type.
     */
    override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>): Any = ConfigReaders.read<Boolean>(config, path) ?: default
}

/**
 * The preread counterpart of AppConfigMacOptLookup: the MacConfig, or null, fixed at binding.
 */
class AppConfigMacOptValue(private val value: MacConfig?) : ReadOnlyProperty<Any?, MacConfig?> {
    override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>) = value
}

class AppConfigMacOptLookup(private val config: Config, private val path: String) : ReadOnlyProperty<Any?, MacConfig?> {
    /**
     * A new AppConfigMacOptType, and so a new token, on every access; MacConfig? comes from the
     * token's type argument.
     */
    override fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>) = config.read(path, AppConfigMacOptType().type)
}
