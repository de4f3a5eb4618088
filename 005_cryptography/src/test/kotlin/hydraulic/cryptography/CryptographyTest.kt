/*
 * Checks that DeterministicPRNG.create repeats its output for the same seed and purpose and
 * changes it when either differs, and that it refuses a seed shorter than 32 bytes. It also checks
 * the sha1, sha256 and sha512 helpers against known digests of "abc", including the
 * offset-and-length and ByteBuffer forms.
 */
package hydraulic.cryptography

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.HexFormat
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class CryptographyTest {
    /**
     * 100 bytes is more than one 64-byte SHA-512 block, so output past the first block is compared
     * too.
     */
    private fun bytesFrom(seed: ByteArray, purpose: String) = ByteArray(100).also { DeterministicPRNG.create(seed, purpose).nextBytes(it) }

    @Test
    fun `deterministic PRNG repeats for one seed and differs for another`() {
        val seed = ByteArray(32) { it.toByte() }
        assertContentEquals(bytesFrom(seed, "a"), bytesFrom(seed, "a"))
        assertFalse(bytesFrom(seed, "a").contentEquals(bytesFrom(seed, "b")))
        assertFalse(bytesFrom(seed, "a").contentEquals(bytesFrom(seed.copyOf().also { it[0] = 9 }, "a")))
        // A 31-byte seed is refused, and create accepts a call without a purpose.
        assertFailsWith<IllegalArgumentException> { DeterministicPRNG.create(ByteArray(31)) }
    }

    @Test
    fun `hash shortcuts match known digests`() {
        val abc = "abc".toByteArray()
        val hex = HexFormat.of()
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex.formatHex(sha1(abc)))
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex.formatHex(sha256(abc)))
        // Offset 1 and length 3 of "xabcx" select "abc", so both forms must give abc's SHA-256.
        assertEquals(hex.formatHex(sha256("xabcx".toByteArray(), 1, 3)), hex.formatHex(sha256(ByteBuffer.wrap(abc))))
        assertEquals("ddaf35a193617aba", hex.formatHex(sha512(abc)).take(16))
        // Giving sha512 a SHA-256 digest object is refused with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { sha512(ByteBuffer.wrap(abc), MessageDigest.getInstance("SHA-256")) }
    }
}
