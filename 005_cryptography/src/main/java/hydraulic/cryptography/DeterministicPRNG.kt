package hydraulic.cryptography

import hydraulic.cryptography.impl.DeterministicPRNGImpl
import java.security.Provider
import java.security.SecureRandom
import kotlin.reflect.jvm.jvmName

object DeterministicPRNG {
    /**
     * Only passed to getInstance and never installed, so it affects no other SecureRandom lookup.
     */
    private val provider = object : Provider("Conveyor", "1.0", "") {
        init {
            // Maps the DRBG name to DeterministicPRNGImpl, so the lookup below returns that class.
            put("SecureRandom.DRBG", DeterministicPRNGImpl::class.jvmName)
        }
    }

    /**
     * Create a SecureRandom instance that is initialized with the seed.
     *
     * @param seed The seed for the deterministic PRNG. Must be at least 32 bytes and should come from [SecureRandom].
     * @return A new SecureRandom instance.
     */
    @JvmStatic
    fun create(seed: ByteArray): SecureRandom {
        require(seed.size >= 32)
        return SecureRandom.getInstance("DRBG", provider).also { it.setSeed(seed) }
    }

    /**
     * Create a SecureRandom instance that is seeded with [entropy] followed by the UTF-8 bytes of [extra].
     *
     * @param entropy The entropy seed for the deterministic PRNG. Must be at least 32 bytes and should come from [SecureRandom].
     * @param extra Additional bytes appended to the seed.
     * @return A new SecureRandom instance.
     */
    @JvmStatic
    fun create(entropy: ByteArray, extra: String): SecureRandom {
        require(entropy.size >= 32)
        // toByteArray encodes UTF-8, so 32 entropy bytes plus "ab" give a 34-byte seed.
        return create(entropy + extra.toByteArray())
    }
}
