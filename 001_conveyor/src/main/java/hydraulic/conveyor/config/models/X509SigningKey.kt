package hydraulic.conveyor.config.models

import hydraulic.cryptography.sha256
import hydraulic.kotlin.utils.text.toHexString
import java.security.KeyPair
import java.security.Provider
import java.security.cert.X509Certificate

/**
 * A private key with its certificate chain, leaf first. [signatureProvider] is the provider that holds the key when
 * the default providers can't sign with it.
 */
class X509SigningKey(val keyPair: KeyPair, val certificates: List<X509Certificate>, val signatureProvider: Provider? = null) : CodeSigningKey {
    /** SHA-256 of the encoded chain, in hex. */
    val certificatesFingerprint: String
        get() = fingerprint(certificates)

    /**
     * The certificates are concatenated in list order, so reordering the chain changes the
     * fingerprint. An empty list hashes zero bytes.
     */
    companion object {
        /** SHA-256 of the encoded [certificates], in hex. */
        fun fingerprint(certificates: List<X509Certificate>): String = sha256(certificates.fold(ByteArray(0)) { all, c -> all + c.encoded }).toHexString()
    }
}
