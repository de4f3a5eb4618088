/*
 * Tests that an Authorization signed by SignedData.sign with an Ed25519 server key pair comes back
 * from SignedData.load with every field equal. It also tests the refusals: a key outside the
 * accepted set, a single changed byte in the envelope, and an expiry equal to the issue time. Each
 * test signs its own authorization from the key pair and instant that the instance holds.
 */
package hydraulic.conveyor.licensing.protocol

import java.net.URI
import java.security.KeyPairGenerator
import java.security.SignatureException
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SignedDataTest {
    private val serverKeys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val domain = ConveyorUsageDomain(URI("https://example.com/app"), "1.0")
    /**
     * Whole milliseconds, so the instant survives an epoch-millisecond encoding such as
     * InstantSerializer's and compares equal after loading.
     */
    private val issued = Instant.ofEpochMilli(1_700_000_000_000)

    /**
     * The default expiry is one hour after issue, and the parameter lets a test try other
     * expiries.
     */
    private fun authorization(expires: Instant = issued.plusSeconds(3600)) =
        Authorization(domain, ConveyorEvidence(mapOf("app.fsname" to "app")), issued, expires, everyLaunchMessage = "hi")

    @Test
    fun `a signed authorization loads back equal`() {
        // The second argument is the set of public keys that load accepts as signers.
        val loaded = SignedData.load<Authorization>(SignedData.sign(authorization(), serverKeys), setOf(serverKeys.public))
        assertEquals(domain, loaded.forDomain)
        assertEquals(ConveyorEvidence(mapOf("app.fsname" to "app")), loaded.evidence)
        assertEquals(issued, loaded.issuedAt)
        assertEquals(issued.plusSeconds(3600), loaded.expiresAt)
        assertEquals("hi", loaded.everyLaunchMessage)
    }

    @Test
    fun `foreign keys, changed bytes and bad dates are refused`() {
        val signed = SignedData.sign(authorization(), serverKeys)
        val otherKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().public
        // A key outside the accepted set gives WrongKeyException, which is a separate failure from
        // a bad signature.
        assertFailsWith<SignedData.WrongKeyException> { SignedData.load<Authorization>(signed, setOf(otherKey)) }
        // The last bytes of the envelope are the public key; a byte inside the payload is near the start.
        val changed = signed.copyOf().also { it[8] = (it[8] + 1).toByte() }
        // The embedded key is still the server's, so the load gets past the key check and fails
        // only when the signature is verified.
        assertFailsWith<SignatureException> { SignedData.load<Authorization>(changed, setOf(serverKeys.public)) }
        // An expiry equal to the issue time is refused when the Authorization is built, before
        // anything is signed.
        assertFailsWith<IllegalStateException> { authorization(expires = issued) }
    }
}
