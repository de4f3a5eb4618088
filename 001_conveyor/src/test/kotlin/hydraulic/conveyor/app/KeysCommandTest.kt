/*
 * Tests the keys subcommands run against a conf folder under a temporary dir: generate, export,
 * passphrase and migrate-to-keyring. Commands without prompts run in-process; passphrase prompts
 * go through a real terminal made by script(1). The root key is stored as quoted words in
 * conf/defaults.conf, which signingKey reads back between tests. The main test chains generate,
 * export, a passphrase change and a second export, and checks that both exports hold the same
 * keys.
 */
package hydraulic.conveyor.app

import hydraulic.conveyor.runConveyor
import hydraulic.conveyor.runConveyorOnTerminal
import hydraulic.utils.error.UserError
import java.math.BigInteger
import java.nio.file.Path
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.HexFormat
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.reader
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.pkcs.PKCS10CertificationRequest
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.io.TempDir

class KeysCommandTest {
    @TempDir
    lateinit var dir: Path

    private val defaults get() = dir.resolve("conf/defaults.conf")
    private val options get() = arrayOf("--conf-dir", "$dir/conf", "--cache-dir", "$dir/cache", "-f", "$dir/conveyor.conf")

    private fun run(vararg args: String) = runConveyor(*options, *args)

    private fun runOnTerminal(input: String, vararg args: String) = runConveyorOnTerminal(dir, input, *options, *args)

    /**
     * This takes the text between the first two double quotes of defaults.conf, the quoted
     * signing-key value; splitting it on spaces counts its words.
     */
    private fun signingKey() = defaults.readText().substringAfter('"').substringBefore('"')

    @Test
    fun `generate writes the root key and CSRs, export derives the same keys again after a passphrase change`() {
        // A subject without attribute=value form is refused before anything is written.
        val badSubject = assertFailsWith<UserError> { run("keys", "generate", "--no-passphrase", "-s", "Test Corp") }
        assertTrue("The subject 'Test Corp' is not an X.500 name" in badSubject.message!!, badSubject.message)
        run("keys", "generate", "--no-passphrase", "-s", "CN=Example Ltd", "-o", "$dir/csr")
        assertEquals(24, signingKey().split(" ").size)
        // Each CSR is parsed with PEMParser; the Apple one carries CN=NotSpecified while the
        // Windows one carries the subject given with -s.
        val subjects = listOf("apple", "windows").map { PEMParser(dir.resolve("csr/$it.csr").reader()).use { p -> (p.readObject() as PKCS10CertificationRequest).subject.toString() } }
        assertEquals(listOf("CN=NotSpecified", "CN=Example Ltd"), subjects)
        // With a key already in defaults.conf, generate refuses rather than replacing it.
        assertEquals("Your defaults file $defaults already has an app.signing-key. Remove it first if you really want a new root key.",
            assertFailsWith<UserError> { run("keys", "generate", "--no-passphrase") }.message)

        dir.resolve("conveyor.conf").writeText("""
            conveyor.compatibility-level = ${Conveyor.COMPATIBILITY_LEVEL}
            app { display-name = "Hello", fsname = hello, version = 1.0, rdns-name = com.example.hello, site.base-url = "https://example.com/"
                  machines = [mac.aarch64, windows.amd64, linux.amd64] }
        """.trimIndent())
        // These are the exported files that must match byte for byte between exports b and c
        // further down.
        val files = listOf("sparkle.key", "windows.key", "windows.crt", "gpg.key")
        dir.resolve("a").createDirectories().resolve("gpg.key").writeText("mine")
        run("keys", "export", "-o", "$dir/a")
        // Folder a already held gpg.key, so export left that file alone.
        assertEquals("mine", dir.resolve("a/gpg.key").readText(), "an existing file is skipped")
        run("keys", "export", "-o", "$dir/b")
        assertTrue("PGP PRIVATE KEY BLOCK" in dir.resolve("b/gpg.key").readText())
        // Sparkle signs with the 96-byte key as ref10 does, S = r + H(R, A, data)·a mod L with a the clamped scalar in
        // the first 32 bytes; with r = 1, R is the base point.
        val sparkle = Base64.getDecoder().decode(dir.resolve("b/sparkle.key").readText().trim())
        // The scalar a is read little-endian from the first 32 bytes by reversing them for
        // BigInteger; the public key is bytes 64 to 96.
        val (a, publicKey) = BigInteger(1, sparkle.copyOf(32).reversedArray()) to sparkle.copyOfRange(64, 96)
        // Clearing bits 0, 1, 2 and 255 and setting bit 254 must give back a unchanged, which
        // means the stored scalar is already clamped.
        assertEquals(a.clearBit(0).clearBit(1).clearBit(2).clearBit(255).setBit(254), a)
        val r = HexFormat.of().parseHex("58" + "66".repeat(31))
        // The hash of R, the public key and the message is read little-endian, as for a.
        val k = BigInteger(1, MessageDigest.getInstance("SHA-512").digest(r + publicKey + "data".toByteArray()).reversedArray())
        val s = (k * a + BigInteger.ONE).mod(BigInteger.TWO.pow(252) + BigInteger("27742317777372353535851937790883648493"))
        // The value s is turned back into 32 little-endian bytes; reversing toByteArray and
        // copying to 32 pads short values and drops a trailing sign byte. The signature verifies
        // only if the public key belongs to a.
        assertTrue(Ed25519.verify(r + s.toByteArray().reversedArray().copyOf(32), 0, publicKey, 0, "data".toByteArray(), 0, 4))

        assumeTrue(Path.of("/usr/bin/script").exists(), "needs script(1) for a terminal")
        // The first empty line answers for the current passphrase, which is empty after generate
        // with --no-passphrase; the two new entries then differ.
        assertTrue("The two passphrases didn't match." in runOnTerminal("\nsecret\nother\n", "keys", "passphrase"))
        assertTrue("Passphrase changed." in runOnTerminal("\nsecret\nsecret\n", "keys", "passphrase"))
        // After a passphrase is set, the stored key grows from 24 to 27 words.
        assertEquals(27, signingKey().split(" ").size)
        assertTrue("The passphrase for the signing key is wrong." in runOnTerminal("wrong\n", "keys", "passphrase"))
        runOnTerminal("secret\n", "keys", "export", "-o", "$dir/c")
        // After the passphrase change, the export still derives byte-identical files, so the
        // passphrase only changes how the root key is stored.
        for (f in files) assertContentEquals(dir.resolve("b/$f").readBytes(), dir.resolve("c/$f").readBytes(), f)
        // Each apple.p12 is opened with the store password used by both exports, and the private
        // key under its first alias is compared rather than the file bytes.
        val appleKeys = listOf("b", "c").map { KeyStore.getInstance(dir.resolve("$it/apple.p12").toFile(), "conveyor".toCharArray()).let { s -> s.getKey(s.aliases().nextElement(), "conveyor".toCharArray()).encoded } }
        assertContentEquals(appleKeys[0], appleKeys[1])
    }

    @Test
    fun `off macOS there is no keyring to migrate to or load from`() {
        defaults.parent.createDirectories()
        // The signing key is said to live in a keyring; in this test environment neither migrating
        // nor exporting can reach one.
        defaults.writeText("app.signing-key = keyring\n")
        assertEquals("No usable keyring has been found in your system.", assertFailsWith<UserError> { run("keys", "migrate-to-keyring") }.message)
        dir.resolve("conveyor.conf").writeText("""
            conveyor.compatibility-level = ${Conveyor.COMPATIBILITY_LEVEL}
            app { display-name = "Hello", fsname = hello, version = 1.0, rdns-name = com.example.hello, site.base-url = "https://example.com/", machines = [linux.amd64] }
        """.trimIndent())
        assertTrue("no root key was found in a system keyring" in assertFailsWith<UserError> { run("keys", "export", "-o", "$dir/out") }.message!!)
    }
}
