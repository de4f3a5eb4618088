package hydraulic.cryptography

import java.nio.file.Path
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import kotlin.io.path.extension
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import org.bouncycastle.jce.provider.BouncyCastleProvider

/** Reading and writing certificates and keys in the usual file formats. */
object CryptographicFiles {
    /**
     * The certificates in [path]: a PKCS#12 key store (`.p12` or `.pfx`, opened with [password], or with none when it is
     * null) gives each entry's chain; any other file is read as PEM or DER certificates.
     */
    @JvmStatic
    fun loadCertificatesFrom(path: Path, password: String?): Collection<Certificate> {
        // The extension is lowercased, so .P12 and .PFX match too.
        if (path.extension.lowercase() in setOf("p12", "pfx")) {
            val store = KeyStore.getInstance("PKCS12")
            // With a null password the store is read without checking its integrity.
            path.inputStream().use { store.load(it, password?.toCharArray()) }
            // A trusted-certificate entry has no chain, so its single certificate is taken
            // instead. distinct drops a certificate that several chains share.
            return store.aliases().toList().flatMap { store.getCertificateChain(it)?.toList() ?: listOf(store.getCertificate(it)) }.distinct()
        }
        // Every certificate in the file is returned, so a PEM bundle yields all of them.
        return path.inputStream().buffered().use { CertificateFactory.getInstance("X.509").generateCertificates(it) }
    }

    /**
     * Writes [entry] (a private key and its certificate chain) as a new PKCS#12 file at [out], protected by [password].
     * With [legacyEncryption] it uses the older 3DES/RC2 and SHA-1 scheme (BouncyCastle's default), which the macOS
     * keychain and older tools import; otherwise the JDK's default (AES-256 and SHA-256).
     */
    @JvmStatic
    fun saveToPKCS12(out: Path, password: String, legacyEncryption: Boolean, entry: KeyStore.PrivateKeyEntry) {
        val store = if (legacyEncryption) KeyStore.getInstance("PKCS12", BouncyCastleProvider()) else KeyStore.getInstance("PKCS12")
        // A store must be loaded before setEntry. Loading it with nulls makes an empty one.
        store.load(null, null)
        store.setEntry("key", entry, KeyStore.PasswordProtection(password.toCharArray()))
        // Any existing file at out is truncated and replaced.
        out.outputStream().use { store.store(it, password.toCharArray()) }
    }
}
