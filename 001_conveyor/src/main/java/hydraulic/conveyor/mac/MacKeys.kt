package hydraulic.conveyor.mac

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.cryptography.DeterministicPRNG
import hydraulic.cryptography.sha256
import hydraulic.kotlin.utils.text.toHexString
import java.nio.file.Files
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.NamedParameterSpec

/** The Mac keys derived from the root key (`app.signing-key`); each is made on first use, which may ask for the passphrase. */
@BaseScope
class MacKeys(appConfig: AppConfig) {
    /** The Ed25519 key that signs Sparkle updates. */
    class SparkleSigningKey(val keyPair: KeyPair)

    /**
     * The code signing key with the `app.mac.certificate` it goes with, or null when that names a certificate file that
     * doesn't exist (yet: `conveyor keys generate` writes the request to get it from Apple).
     */
    val codeSigningKey: X509SigningKey? by lazy {
        /**
         * The key is null when there is no Mac config or no certificate is set.
         */
        appConfig.mac?.let { mac ->
            val certificate = mac.certificate ?: return@let null
            // A self-signed certificate name needs no file. Any other certificate must exist on
            // disk before a key is derived.
            if (!certificate.startsWith(WindowsConfig.SELF_SIGNED_PREFIX) && !Files.exists(mac.certificateAsPath)) null
            else CodeSigningKey.derive(appConfig.signingKey, CodeSigningKey.Type.MAC, certificate) { mac.certificateAsPath }
        }
    }

    val sparkleSigningKey: SparkleSigningKey by lazy {
        SparkleSigningKey(KeyPairGenerator.getInstance("Ed25519").apply {
            // The generator is seeded from the root key and a fixed label, so the same root key
            // always gives the same Sparkle key pair.
            initialize(NamedParameterSpec.ED25519, DeterministicPRNG.create(appConfig.signingKey.bytes, "sparkle"))
        }.generateKeyPair())
    }

    /** Changes when any of the keys does: cached outputs signed with them are keyed by it. */
    val fingerprint: String by lazy {
        // Only public material is hashed. Without a code signing key, only the Sparkle public key
        // goes in.
        sha256(sparkleSigningKey.keyPair.public.encoded + (codeSigningKey?.certificatesFingerprint ?: "").toByteArray()).toHexString()
    }
}
