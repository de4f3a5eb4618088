package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.config.opt
import java.nio.file.Path

/**
 * Where a code signing key comes from: `derived` from the root signing key, the path of a key store file, or an object
 * naming a key store or HSM driver (`keystore`) or a cloud signing service.
 */
class SigningKeyConfig(config: Config) {
    /** A key store file (`path`), or an HSM reached through a PKCS#11 `driver` library. */
    class KeyStoreOrHSMDriver(config: Config) {
        /**
         * path and driver are both optional here. Nothing in this class requires either one.
         */
        val path: Path? by config.opt()
        val driver: Path? by config.opt()
        val alias: String? by config.opt()
        val password: String? by config.opt()
    }

    /** SSL.com eSigner. */
    class SSLEsignerView(config: Config) {
        val username: String by SSLEsignerUsernameReqDelegate<Any?, SSLEsignerView>(config)
        val password: String by SSLEsignerPasswordReqDelegate<Any?, SSLEsignerView>(config)
    }

    /** AWS KMS; nothing reads its settings here. */
    class AWSView(@Suppress("UNUSED_PARAMETER") config: Config)

    /** DigiCert ONE; nothing reads its settings here. */
    class DigiCertONEView(@Suppress("UNUSED_PARAMETER") config: Config)

    /** Azure Key Vault; nothing reads its settings here. */
    class AzureKeyVaultView(@Suppress("UNUSED_PARAMETER") config: Config)

    private val keystore: KeyStoreOrHSMDriver? by KeystoreOptDelegate<Any?, SigningKeyConfig>(true, config)
    val sslEsigner: SSLEsignerView? by SSLEsignerOptDelegate<Any?, SigningKeyConfig>(true, config)
    val aws: AWSView? by AWSOptDelegate<Any?, SigningKeyConfig>(true, config)
    val digicertOne: DigiCertONEView? by DigiCertONEOptDelegate<Any?, SigningKeyConfig>(true, config)
    val azureKeyVault: AzureKeyVaultView? by AzureKeyVaultOptProvider<Any?, SigningKeyConfig>(true, config)

    val keyStoreOrDriver: KeyStoreOrHSMDriver? get() = keystore
    /**
     * Any single cloud section counts, even if keystore is also set.
     */
    val isCloudSigning: Boolean get() = sslEsigner != null || aws != null || digicertOne != null || azureKeyVault != null
    /**
     * derived is false as soon as keystore or any cloud section is set.
     */
    val derived: Boolean get() = keystore == null && !isCloudSigning

    companion object {
        /**
         * Order matters: the type checks come before the string compare, so only a string can
         * match derived. Any other string is a key store path, so "signing.p12" becomes
         * keystore.path = "signing.p12".
         */
        fun fromConfigValue(value: ConfigValue): SigningKeyConfig = when {
            value.valueType() == ConfigValueType.OBJECT -> SigningKeyConfig((value as ConfigObject).toConfig())
            // Lists, numbers, booleans and null are rejected, and the error carries the value's
            // own origin.
            value.valueType() != ConfigValueType.STRING -> throw ConfigException.BadValue(value.origin(), "signing-key", "Must be `derived`, a key store file or an object.")
            // An empty config leaves keystore and every cloud section unset.
            value.unwrapped() == "derived" -> SigningKeyConfig(ConfigFactory.empty())
            else -> SigningKeyConfig(value.atPath("keystore.path"))
        }
    }
}
