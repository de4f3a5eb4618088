package hydraulic.cryptography.impl

import java.security.MessageDigest
import java.security.SecureRandomSpi

/**
 * The `SecureRandom.DRBG` engine behind [hydraulic.cryptography.DeterministicPRNG]: a SHA-512 generator in counter mode
 * whose state comes only from the seeds it is given, so the same seeds always give the same bytes. It never seeds
 * itself from the OS. Keys are derived with it, so the algorithm must never change.
 */
class DeterministicPRNGImpl : SecureRandomSpi() {
    /**
     * Empty until seeded, so before any seed the output depends on the counter alone.
     */
    private var state = ByteArray(0)
    private var counter = 0L

    /** Mixes [seed] into the state: later seeds add to earlier ones rather than replacing them. */
    override fun engineSetSeed(seed: ByteArray) {
        // The counter is reset, so output restarts from block 0 after every seed.
        state = sha512(state, seed)
        counter = 0
    }

    override fun engineNextBytes(bytes: ByteArray) {
        var pos = 0
        while (pos < bytes.size) {
            // The counter goes in as BigInteger's minimal big-endian bytes: 0 becomes 00 and 128
            // becomes 00 80. The rest of the last block is discarded, so two 32-byte calls give
            // different bytes from one 64-byte call.
            val block = sha512(state, counter++.toBigInteger().toByteArray())
            val n = minOf(block.size, bytes.size - pos)
            block.copyInto(bytes, pos, 0, n)
            pos += n
        }
    }

    /**
     * Seeds come from the same stream and advance the counter.
     */
    override fun engineGenerateSeed(numBytes: Int): ByteArray = ByteArray(numBytes).also { engineNextBytes(it) }

    private fun sha512(a: ByteArray, b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-512").run {
        update(a)
        update(b)
        digest()
    }
}
