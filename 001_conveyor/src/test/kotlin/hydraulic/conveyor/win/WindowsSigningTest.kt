/*
 * Tests Windows code signing and the building of certificate paths. buildFile writes a build file
 * whose signing key is the word form of fixed entropy, so every load derives the same keys, and
 * load parses that file into an AppConfig. The signing tests sign a hand-made minimal PE image.
 * With the internal signer and a local timestamp server, jsign and BouncyCastle then check the
 * signature and timestamp; the external signer instead runs a shell script. The path tests build a
 * root, intermediate and leaf chain with certificate, then run the windows-certificate-path task
 * with certificates issued by a CA that only a temporary trust store holds.
 */
package hydraulic.conveyor.win

import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.loadAppConfig
import hydraulic.conveyor.runConveyor
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.win.WindowsCertificatePathVerifier
import hydraulic.conveyor.win.signing.WindowsKeys
import hydraulic.conveyor.win.signing.WindowsSignerFactory
import hydraulic.cryptography.RootEntropy
import hydraulic.utils.error.UserError
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.X509Certificate
import java.time.Duration
import java.time.Instant
import java.util.Date
import kotlin.io.path.readText
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import net.jsign.DigestAlgorithm
import net.jsign.Signable
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.cms.CMSAttributes
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.junit.jupiter.api.io.TempDir
import stubs.tsa.TimestampServer

class WindowsSigningTest {
    @TempDir
    lateinit var dir: Path

    private fun buildFile(windows: String): Path {
        // The entropy bytes are 0 to 31, so the derived key and its words are the same on every
        // run.
        val words = RootEntropy(ByteArray(32) { it.toByte() }).toWords(null, "conveyor")
        return Files.writeString(dir.resolve("conveyor.conf"), """
            conveyor.compatibility-level = ${Conveyor.COMPATIBILITY_LEVEL}
            app {
                inputs = [ "build/myapp-1.2.3.jar" ]
                windows.inputs = [ "win.zip" ]
                vcs-url = "https://github.com/example/myapp.git"
                signing-key = "$words"
                windows { $windows }
            }
        """)
    }

    private fun load(windows: String): AppConfig {
        val file = buildFile(windows)
        return loadAppConfig(file, dir)
    }

    /** The smallest PE image jsign accepts: headers, one section holding `ret`. */
    private fun tinyPE(): Path {
        // The buffer is 1024 bytes and little-endian; the absolute puts leave the position at
        // zero, so array() returns all of it.
        val b = ByteBuffer.allocate(0x400).order(ByteOrder.LITTLE_ENDIAN)
        // The int at 0x3C equals the offset where the PE signature is written.
        b.put(0, "MZ".toByteArray()).putInt(0x3C, 0x40).putInt(0x40, 0x4550)     // "PE\0\0"
        b.putShort(0x44, 0x14c).putShort(0x46, 1).putShort(0x54, 0xE0).putShort(0x56, 0x102)
        val opt = 0x58
        b.putShort(opt, 0x10b).putInt(opt + 16, 0x1000).putInt(opt + 28, 0x400000).putInt(opt + 32, 0x1000)
            .putInt(opt + 36, 0x200).putShort(opt + 48, 4).putInt(opt + 56, 0x2000).putInt(opt + 60, 0x200)
            .putShort(opt + 68, 3).putInt(opt + 92, 16)
        // The section header follows the optional header, whose size 0xE0 is also written at 0x54.
        val section = opt + 0xE0
        b.put(section, ".text".toByteArray()).putInt(section + 8, 0x10).putInt(section + 12, 0x1000)
            .putInt(section + 16, 0x200).putInt(section + 20, 0x200).putInt(section + 36, 0x60000020)
        // The single code byte goes at 0x200, the raw data offset written into the section header.
        b.put(0x200, 0xC3.toByte())
        return Files.write(dir.resolve("app.exe"), b.array())
    }

    /**
     * The member putShort takes a Short, so the Int arguments above resolve to this extension.
     */
    private fun ByteBuffer.putShort(index: Int, value: Int) = putShort(index, value.toShort())

    @Test
    fun `the internal signer signs a PE file with the self-signed key, timestamped`() {
        // use closes the timestamp server when the block ends, whether the assertions pass or
        // fail.
        TimestampServer().use { tsa ->
            val config = load("sign = true, timestamping-server = \"${tsa.url}\"")
            val keys = WindowsKeys(config)
            val signer = WindowsSignerFactory(config, keys).getSigner(null)
            // With sign = true the signer must report that it will sign.
            assertTrue(signer.willSign)
            val exe = tinyPE()
            signer.sign(exe)

            // The signature holds this file's digest (what jsign would sign now) and is signed by the key, whose
            // certificate it carries.
            val signature = Signable.of(exe.toFile()).use { CMSSignedData(it.createSignedContent(DigestAlgorithm.SHA256), it.signatures.single().toASN1Structure()) }
            val info = signature.signerInfos.signers.single()
            // Picks the embedded certificate whose identifier matches the signer's.
            val certificate = signature.certificates.getMatches(null).single { info.sid.match(it) }
            // The embedded certificate must be the signing key's one and only certificate.
            assertContentEquals(keys.signingKey!!.certificates.single().encoded, certificate.encoded)
            // Verifies the signature over the rebuilt content with that certificate's public key.
            assertTrue(info.verify(JcaSimpleSignerInfoVerifierBuilder().build(certificate)))
            // Exactly one countersignature, the timestamp, is expected.
            val timestamp = info.counterSignatures.signers.single()
            // An Authenticode timestamp names its content type, which BouncyCastle refuses in a countersignature, so it
            // is checked by hand: the authority signed its attributes, which hold the digest of the signature.
            assertTrue(Signature.getInstance("SHA256withRSA").run { initVerify(tsa.certificate); update(timestamp.encodedSignedAttributes); verify(timestamp.signature) })
            // The messageDigest attribute must equal the SHA-256 of the signature bytes.
            assertContentEquals(MessageDigest.getInstance("SHA-256").digest(info.signature),
                ASN1OctetString.getInstance(timestamp.signedAttributes[CMSAttributes.messageDigest].attrValues.getObjectAt(0)).octets)
        }
    }

    @Test
    fun `the external signer runs the user's script and reports a failing one`() {
        // The script appends a line to the file whose path it is given, so a run shows up as the
        // file's last bytes.
        val script = Files.writeString(dir.resolve("sign.sh"), "echo signed >> \"\$1\"\n")
        val exe = tinyPE()
        // The binary script is a command line with $FILE standing for the path; the keys come from
        // a config with no Windows settings.
        WindowsSignerFactory(load("sign.scripts.binary = \"sh $script \$FILE\""), WindowsKeys(load(""))).getSigner(null).sign(exe)
        assertTrue(exe.readText().endsWith("signed\n"))

        // The script writes to stderr and exits with 3.
        val failing = Files.writeString(dir.resolve("fail.sh"), "echo no token >&2\nexit 3\n")
        val config = load("sign.scripts.binary = \"sh $failing \$FILE\"")
        val error = assertFailsWith<UserError> { WindowsSignerFactory(config, WindowsKeys(config)).getSigner(null).sign(exe) }
        // The error must report the script's exit code.
        assertTrue("exit code 3" in error.message!!, error.message)
    }

    /** A certificate for [key] named [subject], signed by [issuer]'s key ([key] itself when null). */
    private fun certificate(subject: String, key: KeyPair, issuer: Pair<X509Certificate, KeyPair>? = null, ca: Boolean = false): X509Certificate {
        val now = Instant.now()
        // The issuer name is the issuer certificate's subject, or the subject itself when
        // self-signed; the serial number is the current time in milliseconds.
        val builder = JcaX509v3CertificateBuilder(X500Name(issuer?.first?.subjectX500Principal?.name ?: subject), BigInteger.valueOf(now.toEpochMilli()),
            Date.from(now - Duration.ofDays(1)), Date.from(now + Duration.ofDays(1)), X500Name(subject), key.public)
        // The basic constraints extension is marked critical; without it the certificate is not a
        // CA.
        if (ca) builder.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
        // It is signed with the issuer's private key, or with its own key when there is no issuer.
        return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build((issuer?.second ?: key).private)))
    }

    @Test
    fun `the certificate path leads from the signing certificate to a root, or isn't built`() {
        val keys = KeyPairGenerator.getInstance("RSA").run { List(3) { generateKeyPair() } }
        val root = certificate("CN=Root", keys[0], ca = true)
        val intermediate = certificate("CN=Intermediate", keys[1], root to keys[0], ca = true)
        val leaf = certificate("CN=Leaf", keys[2], intermediate to keys[1])
        // The verifier is given only the root certificate, as a file.
        val verifier = WindowsCertificatePathVerifier(listOf(Files.write(dir.resolve("root.cer"), root.encoded)))

        // Given intermediate then leaf, the path is expected leaf first, then intermediate,
        // without the root.
        assertEquals(listOf(leaf, intermediate), verifier.buildPath(listOf(intermediate, leaf)))
    }

    /** Runs `conveyor make windows-certificate-path` on a build file with [windows] settings, returning what it printed. */
    private fun makeCertificatePath(windows: String): String {
        val file = buildFile(windows)
        return runConveyor("--cache-dir", dir.resolve("cache").toString(), "--conf-dir", dir.resolve("conf").toString(),
            "-f", file.toString(), "make", "windows-certificate-path")
    }

    @Test
    fun `make prints the certificate path to a trusted root, or why there is none`() {
        // With no certificate set, the default self-signed one gives this message instead of a
        // path.
        assertTrue("No Windows certificate path built because a self-signed certificate is being used." in makeCertificatePath(""))

        // A certificate for the key derived from the root key, issued by a CA that only a trust store of our own holds.
        val caKey = KeyPairGenerator.getInstance("RSA").generateKeyPair()
        val ca = certificate("CN=Test Root", caKey, ca = true)
        // The certificate carries the public key derived from the build file's key and is issued
        // by the test CA.
        Files.write(dir.resolve("app.cer"), certificate("CN=Myapp", WindowsKeys(load("")).signingKey!!.keyPair, ca to caKey).encoded)
        // Before the trust store properties are set, building a path is expected to fail.
        val error = assertFailsWith<UserError> { makeCertificatePath("certificate = app.cer") }
        assertTrue("Could not build a certificate path" in error.message!!, error.message)

        // load(null) starts an empty store, into which the CA is put as a certificate entry.
        val store = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("root", ca) }
        Files.newOutputStream(dir.resolve("roots.p12")).use { store.store(it, "changeit".toCharArray()) }
        // These are process-wide JSSE system properties, so they are cleared in finally to keep
        // them from leaking into other tests.
        System.setProperty("javax.net.ssl.trustStore", dir.resolve("roots.p12").toString())
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        try {
            val out = makeCertificatePath("certificate = app.cer")
            // The printed path starts at the app's certificate.
            assertTrue("Windows certificate path:\n  * CN=Myapp\n" in out, out)
            // A key store gives its own chain, though the certificate setting keeps its `self signed by …` default.
            val storeKey = KeyPairGenerator.getInstance("RSA").generateKeyPair()
            // The key entry holds the stored key with a chain of its own certificate followed by
            // the CA.
            val keyStore = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("app", storeKey.private, "secret".toCharArray(), arrayOf(certificate("CN=Stored", storeKey, ca to caKey), ca)) }
            Files.newOutputStream(dir.resolve("app.p12")).use { keyStore.store(it, "secret".toCharArray()) }
            // Here the key store supplies the key, so the printed path starts at CN=Stored.
            val stored = makeCertificatePath("signing-key { keystore { path = \"${dir.resolve("app.p12")}\", password = secret } }")
            assertTrue("Windows certificate path:\n  * CN=Stored\n" in stored, stored)
        } finally {
            System.clearProperty("javax.net.ssl.trustStore")
            System.clearProperty("javax.net.ssl.trustStorePassword")
        }
    }
}
