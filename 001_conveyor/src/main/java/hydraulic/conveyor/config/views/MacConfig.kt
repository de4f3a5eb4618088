package hydraulic.conveyor.config.views

import com.fasterxml.jackson.core.type.TypeReference
import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.config.ConfigReaders
import hydraulic.config.opt
import hydraulic.config.optOr
import java.nio.file.Path

/** The `app.mac` section. */
class MacConfig(private val config: Config) {
    /** A document type the app opens: an object, or a string that is a file extension. */
    class FileAssociation(config: Config) {
        /**
         * An absent key gives an empty list, not null, so callers can iterate without a check.
         */
        val extensions: List<String> by config.optOr(emptyList())
        val uti: String? by FileAssociationOptAndConvertProvider(config, String::class.java) { FileAssociationConfigUtiLowercase(it as String) }

        companion object {
            /**
             * A bare string becomes a one-element list, so "pdf" reads as extensions = [pdf]. Any
             * type other than STRING is cast to ConfigObject, so a list or a number throws
             * ClassCastException here.
             */
            fun fromConfigValue(value: ConfigValue): FileAssociation = when (value.valueType()) {
                ConfigValueType.STRING -> FileAssociation(ConfigFactory.parseMap(mapOf("extensions" to listOf(value.unwrapped()))))
                else -> FileAssociation((value as ConfigObject).toConfig())
            }
        }
    }

    /** `app.mac.sign` when signing is requested. */
    class SigningConfig(config: Config) {
        val scripts: SigningScripts? by SigningConfigOptProvider(true, config)
    }

    /** Shell commands that sign in place of Conveyor; nothing reads them. */
    class SigningScripts(@Suppress("UNUSED_PARAMETER") config: Config)

    /** `app.mac.notarization`: one way to authenticate to Apple's notary service, or an external script. */
    data class NotarizationConfig(
        val apiKey: AppStoreConnectApiKey?,
        val notarization: Notarization?,
        val externalNotarization: ExternalNotarization?,
        val control: NotarizationControl,
    )

    /**
     * Apple ID authentication. All three keys are required and read in declaration order, so the
     * first missing one fails construction.
     */
    class Notarization(config: Config) {
        val appleId: String by NotarizationAppleIdReq(config)
        val teamId: String by NotarizationTeamIdReq(config)
        val appSpecificPassword: String by NotarizationAppSpecificPasswordReq(config)
    }

    class ExternalNotarization(config: Config) {
        val script: String by ExternalNotarizationScriptReq(config)
    }

    class AppStoreConnectApiKey(config: Config) {
        val keyId: String by AppStoreConnectApiKeyIdReq(config)
        val issuer: String by AppStoreConnectApiKeyIssuerReq(config)
        val privateKey: Path by AppStoreConnectApiKeyPrivateKeyReq(config)
    }

    /** Settings for the notarization run itself; nothing reads them. */
    class NotarizationControl(@Suppress("UNUSED_PARAMETER") config: Config)

    /** How many earlier versions get delta updates. */
    val deltas: Int? by config.opt()

    /** A certificate file, or `self signed by <X.500 name>`. */
    val certificate: String? by config.opt()

    /** The certificate file, relative to the file that names it. */
    val certificateAsPath: Path get() = ConfigReaders.getFilePath(config.getValue("certificate"))

    /**
     * Read as a raw ConfigValue, so SignConverter can receive a value of any type.
     */
    val sign: SigningConfig? by SigningConfigProvider<Any?, MacConfig>(config, ConfigValue::class.java) { SignConverter(it as ConfigValue) }

    val notarization: NotarizationConfig? by NotarizationConfigProvider<Any?, MacConfig>(config, Config::class.java) { NotarizationConfigParser(it as Config) }

    /**
     * The suppression covers the cast of the raw list to List<ConfigValue>, which erasure cannot
     * check. emptyList() is passed as the default.
     */
    @Suppress("UNCHECKED_CAST")
    val fileAssociations: List<FileAssociation> by FileAssociationsProvider<Any?, MacConfig>(config, listOfConfigValues, emptyList<FileAssociation>()) {
        FileAssociationsParser(it as List<ConfigValue>)
    }

    /** Extra `Info.plist` entries, as plist XML. */
    val infoPlist: String by MacReqAndConvertDelegate<Any?, MacConfig>(config, ConfigObject::class.java) { MacPlistConverter(it as ConfigObject) }
}

/**
 * Built once at file level, so every MacConfig shares the reflected List<ConfigValue> type.
 */
private val listOfConfigValues = object : TypeReference<List<ConfigValue>>() {}.type
