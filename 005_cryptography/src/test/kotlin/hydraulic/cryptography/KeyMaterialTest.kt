/*
 * Tests the key material built on RootEntropy: its word form round-trips with and without a
 * passphrase and refuses bad input, and PGPClearSigner derives the same key from the same entropy.
 * It also checks that CryptographicFiles writes and reads PKCS#12, PEM and DER files for a
 * keytool-made key, and that CurvePoints.encodeRaw matches the tail of the X.509 encoding.
 */
package hydraulic.cryptography

import hydraulic.utils.error.UserError
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.interfaces.EdECPublicKey
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator
import org.junit.jupiter.api.io.TempDir

class KeyMaterialTest {
    /**
     * Fixed entropy, so every run derives the same words and keys.
     */
    private val entropy = RootEntropy(ByteArray(32) { (it * 7).toByte() })

    @Test
    fun `root entropy round-trips through words with and without a passphrase`() {
        val fresh = RootEntropy.generate()
        val plain = fresh.toWords(null, "conveyor")
        val locked = fresh.toWords("secret", "conveyor")
        // 256 entropy bits plus 8 checksum bits make 264 bits, which is 24 words of 11 bits.
        assertEquals(24, plain.split(" ").size)
        // 36 payload bytes (32 masked entropy plus a 4-byte tag) make 288 bits, plus 9 checksum
        // bits gives 297, which is 27 words.
        assertEquals(27, locked.split(" ").size)
        assertContentEquals(fresh.bytes, RootEntropy.parse(plain, null, "conveyor").bytes)
        // Surrounding spaces, a trailing newline and upper case are all accepted, because parse
        // trims and lowercases the text.
        assertContentEquals(fresh.bytes, RootEntropy.parse(" ${locked.uppercase()}\n", "secret", "conveyor").bytes)
    }

    @Test
    fun `a wrong or missing passphrase and mistyped words are refused`() {
        val locked = entropy.toWords("secret", "conveyor")
        // The passphrase is compared by its exact characters, so a change of case fails the tag
        // check.
        assertFailsWith<UserError> { RootEntropy.parse(locked, "Secret", "conveyor") }
        assertFailsWith<UserError> { RootEntropy.parse(locked, null, "conveyor") }
        val words = entropy.toWords(null, "conveyor").split(" ")
        // Changing one word alters the payload, so the checksum no longer matches.
        val swapped = words.toMutableList().also { it[3] = if (it[3] == "apple") "banana" else "apple" }
        assertFailsWith<UserError> { RootEntropy.parse(swapped.joinToString(" "), null, "conveyor") }
        // The count is a valid 24, but the last word is not in the list.
        assertFailsWith<UserError> { RootEntropy.parse((words.drop(1) + "xyzzy").joinToString(" "), null, "conveyor") }
        // 23 words fail the word-count check before any lookup.
        assertFailsWith<UserError> { RootEntropy.parse(words.drop(1).joinToString(" "), null, "conveyor") }
    }

    @Test
    fun `the same entropy derives the same PGP key`() {
        val key = PGPClearSigner(entropy, "Test <test@example.com>").privateKeyBytes
        // The key and signature dates are fixed, so two signers from one entropy and user id give
        // identical armoured bytes.
        assertContentEquals(key, PGPClearSigner(entropy, "Test <test@example.com>").privateKeyBytes)
        assertFalse(key.contentEquals(PGPClearSigner(RootEntropy.generate(), "Test <test@example.com>").privateKeyBytes))
        // The armour is decoded back into a ring to check that the user id was certified.
        val ring = PGPSecretKeyRing(PGPUtil.getDecoderStream(key.inputStream()), BcKeyFingerprintCalculator())
        assertEquals(listOf("Test <test@example.com>"), ring.publicKey.userIDs.asSequence().toList())
    }

    @Test
    fun `PKCS12 and PEM files round-trip a key and its certificate`(@TempDir dir: Path) {
        val made = dir.resolve("made.p12")
        val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
        // The running JDK's keytool makes a PKCS#12 store with an EC key and a self-signed
        // certificate to export.
        val exit = ProcessBuilder(keytool, "-genkeypair", "-alias", "k", "-keyalg", "EC", "-dname", "CN=Test", "-storetype", "PKCS12",
            "-storepass", "password", "-keystore", made.toString()).inheritIO().start().waitFor()
        assertEquals(0, exit)
        val entry = KeyStore.getInstance("PKCS12").apply { made.toFile().inputStream().use { load(it, "password".toCharArray()) } }
            .getEntry("k", KeyStore.PasswordProtection("password".toCharArray())) as KeyStore.PrivateKeyEntry

        // Both the legacy BouncyCastle scheme and the JDK default must give a file that the JDK
        // reads back with the same certificate and private key.
        for (legacy in listOf(true, false)) {
            val out = dir.resolve("out-$legacy.p12")
            CryptographicFiles.saveToPKCS12(out, "conveyor", legacy, entry)
            assertEquals(entry.certificate, CryptographicFiles.loadCertificatesFrom(out, "conveyor").single())
            val store = KeyStore.getInstance("PKCS12").apply { out.toFile().inputStream().use { load(it, "conveyor".toCharArray()) } }
            assertEquals(entry.privateKey, store.getKey(store.aliases().nextElement(), "conveyor".toCharArray()))
        }

        val pem = DelimitedBase64("CERTIFICATE", entry.certificate.encoded).toASCII()
        // Every line, including the BEGIN and END lines, fits in 64 characters.
        assertTrue(pem.lines().all { it.length <= 64 })
        val pemFile = dir.resolve("cert.pem").also { it.writeText(pem) }
        // Neither .pem nor .der is a PKCS#12 extension, so both files take the certificate-factory
        // path.
        assertEquals(entry.certificate, CryptographicFiles.loadCertificatesFrom(pemFile, null).single())
        val derFile = Files.write(dir.resolve("cert.der"), entry.certificate.encoded)
        assertEquals(entry.certificate, CryptographicFiles.loadCertificatesFrom(derFile, null).single())
    }

    @Test
    fun `raw Ed25519 public keys are the last 32 bytes of the X509 form`() {
        // Enough keys that both parities of x occur.
        repeat(16) {
            // With 16 random keys, every key having the same parity of x has a chance of 2 in
            // 65536.
            val pub = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().public as EdECPublicKey
            assertContentEquals(pub.encoded.takeLast(32).toByteArray(), CurvePoints.encodeRaw(pub))
        }
    }
}
