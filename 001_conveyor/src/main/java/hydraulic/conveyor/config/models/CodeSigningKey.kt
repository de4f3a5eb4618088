package hydraulic.conveyor.config.models

import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.cryptography.DeterministicPRNG
import hydraulic.cryptography.RootEntropy
import hydraulic.utils.error.UserError
import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Instant
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** A key that signs code, loaded as a signing config says. */
interface CodeSigningKey {
    /**
     * What the key signs. A derived key is seeded by the root key and this, so each type gets its own key, of the RSA
     * [keySize] the certificate authority asks for (Apple takes 2048 bits, Windows code signing CAs 3072 or more).
     */
    enum class Type(val keySize: Int) { WINDOWS(3072), MAC(2048) }

    companion object {
        /**
         * The key [config] names: derived from [rootEntropy] (with a self-signed certificate or the certificate file
         * given), or read from a key store file, unlocked by its password or else [passphrase]. HSMs and cloud
         * signing services are outside servers that this build can't reach.
         */
        fun loadFrom(config: WindowsConfig, rootEntropy: RootEntropy, type: Type, passphrase: String?): CodeSigningKey {
            val source = config.signingKey
            // Cloud signing is rejected before the derived check.
            if (source.isCloudSigning)
                throw UserError("Signing through a cloud signing service isn't available here. Use a key store file or a key derived from app.signing-key.")
            // certificateAsPath is a lambda, so the path is only resolved when the certificate
            // isn't self-signed.
            if (source.derived) return derive(rootEntropy, type, config.certificate) { config.certificateAsPath }
            // A source that is neither cloud nor derived is taken to hold a key store or a driver.
            // If it holds neither, the !! throws.
            val keyStore = source.keyStoreOrDriver!!
            if (keyStore.driver != null)
                throw UserError("Signing with an HSM isn't available here. Use a key store file or a key derived from app.signing-key.")
            val path = keyStore.path ?: throw UserError("The Windows signing key's key store needs a path.")
            // The key store's own password wins over the passphrase. With neither, the store is
            // opened with a null password.
            return fromKeyStore(path, keyStore.alias, (keyStore.password ?: passphrase)?.toCharArray())
        }

        /** The key pair of [type] that [rootEntropy] gives: always the same one, which certificate requests are made for. */
        fun deriveKeyPair(rootEntropy: RootEntropy, type: Type): KeyPair {
            // The seed is the root entropy plus "windows" or "mac", so the two types get different
            // keys and each comes out the same on every run.
            val random = DeterministicPRNG.create(rootEntropy.bytes, type.name.lowercase())
            return KeyPairGenerator.getInstance("RSA").apply { initialize(type.keySize, random) }.generateKeyPair()
        }

        /** The derived key of [type] with the [certificate] setting: `self signed by <X.500 name>`, or the file [certificateAsPath]. */
        fun derive(rootEntropy: RootEntropy, type: Type, certificate: String, certificateAsPath: () -> Path): X509SigningKey {
            val keyPair = deriveKeyPair(rootEntropy, type)
            // With the prefix, the rest of the setting is the X.500 subject, and the certificate
            // file is never read.
            if (certificate.startsWith(WindowsConfig.SELF_SIGNED_PREFIX))
                return X509SigningKey(keyPair, listOf(selfSigned(keyPair, certificate.removePrefix(WindowsConfig.SELF_SIGNED_PREFIX))))
            // Every certificate in the file is kept, in file order.
            val certificates = Files.newInputStream(certificateAsPath()).use { input ->
                CertificateFactory.getInstance("X.509").generateCertificates(input).map { it as X509Certificate }
            }
            // Only the first certificate is checked against the derived key. A file with no
            // certificates fails here too.
            UserError.verify(certificates.firstOrNull()?.publicKey == keyPair.public,
                "The certificate in ${certificateAsPath()} is not for the key derived from your root key.")
            return X509SigningKey(keyPair, certificates)
        }

        /** The same key always gets the same certificate: its serial comes from the key and its dates are fixed. */
        private fun selfSigned(keyPair: KeyPair, subject: String): X509Certificate {
            val name = X500Name(subject)
            // The serial is the first 16 bytes of SHA-256 over the encoded public key, read as
            // unsigned. That gives 128 bits that are never negative, even when the first byte is
            // 0x80 or above.
            val serial = BigInteger(1, MessageDigest.getInstance("SHA-256").digest(keyPair.public.encoded).copyOf(16))
            // The dates are fixed. SHA256withRSA signing is deterministic, so the same key yields
            // byte-identical certificates.
            val builder = JcaX509v3CertificateBuilder(name, serial, Date.from(Instant.parse("2020-01-01T00:00:00Z")),
                Date.from(Instant.parse("2049-12-31T00:00:00Z")), name, keyPair.public)
                .addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(KeyPurposeId.id_kp_codeSigning))
            return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private)))
        }

        /**
         * The chain comes out leaf first, as X509SigningKey expects.
         */
        private fun fromKeyStore(path: Path, alias: String?, password: CharArray?): X509SigningKey {
            UserError.verify(Files.isRegularFile(path), "The key store $path doesn't exist.")
            // The store type is detected from the file.
            val store = KeyStore.getInstance(path.toFile(), password)
            // Without an alias, the first alias holding a private key is used, in the order the
            // store lists them.
            val entry = alias ?: store.aliases().toList().firstOrNull { store.isKeyEntry(it) }
                ?: throw UserError("The key store $path holds no private key.")
            // A wrong password fails inside getKey. A null key means the alias isn't a key entry.
            val key = store.getKey(entry, password) as PrivateKey? ?: throw UserError("The key store $path has no key called $entry.")
            val certificates = store.getCertificateChain(entry).map { it as X509Certificate }
            // The public half is taken from the leaf certificate.
            return X509SigningKey(KeyPair(certificates.first().publicKey, key), certificates)
        }
    }
}
