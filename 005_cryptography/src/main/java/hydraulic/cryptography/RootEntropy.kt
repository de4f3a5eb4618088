package hydraulic.cryptography

import hydraulic.utils.error.UserError
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import javax.naming.ldap.Rdn

/**
 * The 32 random bytes every signing key is derived from, as `DeterministicPRNG.create(bytes, purpose)`.
 *
 * Its text form (the `app.signing-key` value) is words from the 2048-word list `words.txt`, 11 bits each, encoding a
 * payload followed by the first `payload bits / 32` bits of the payload's SHA-256, so that a mistyped word is
 * refused. Without a passphrase the payload is the entropy itself (24 words). With one, the payload is the entropy
 * XORed with a key that PBKDF2 stretches from the passphrase and salt, followed by a 4-byte HMAC of the entropy under
 * that key (27 words), so that a wrong passphrase is refused instead of giving other keys.
 */
class RootEntropy(val bytes: ByteArray) {
    init {
        // Word counts: 32 bytes is 256 bits plus 8 checksum bits, 264 bits = 24 words. With a
        // passphrase, 36 bytes is 288 + 9 = 297 bits = 27 words.
        require(bytes.size == 32) { "Root entropy must be 32 bytes." }
    }

    /** The text form that [parse] reads back with the same [passphrase] (null or empty for none) and [salt]. */
    fun toWords(passphrase: String?, salt: String): String {
        // An empty passphrase counts as none. mask plus tag gives the 36-byte payload.
        val payload = if (passphrase.isNullOrEmpty()) bytes else PassphraseKey(passphrase, salt).let { it.mask(bytes) + it.tag(bytes) }
        val data = payload + sha256(payload)
        // 32 bytes gives 256 × 33 / 32 / 11 = 24 words; 36 bytes gives 27. Only the first
        // payload-bits / 32 bits of the hash are read.
        return (0 until payload.size * 8 * 33 / 32 / 11).joinToString(" ") { w ->
            words[(0 until 11).fold(0) { acc, b -> acc * 2 + data.bit(w * 11 + b) }]
        }
    }

    /** The key material for one passphrase and salt: 32 bytes to XOR with the entropy, then 32 bytes of HMAC key. */
    private class PassphraseKey(passphrase: String, salt: String) {
        private val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
            .generateSecret(PBEKeySpec(passphrase.toCharArray(), salt.toByteArray(), 210_000, 512)).encoded

        /**
         * Only the first 32 bytes are used, so parse can pass the whole 36-byte payload. XOR
         * undoes itself, so the same call reverses toWords.
         */
        fun mask(data: ByteArray) = ByteArray(32) { (data[it].toInt() xor key[it].toInt()).toByte() }

        fun tag(entropy: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, 32, 32, "HmacSHA256"))
            // Only 4 of the 32 bytes are kept: a wrong passphrase gets through with odds of 1 in
            // 2^32.
            doFinal(entropy).copyOf(4)
        }
    }

    companion object {
        private val words: List<String> by lazy {
            // Each word must carry exactly 11 bits, so a list of any other size fails on first
            // use.
            RootEntropy::class.java.getResource("words.txt")!!.readText().lines().filter { it.isNotBlank() }.also { check(it.size == 2048) }
        }
        private val wordIndex: Map<String, Int> by lazy { words.withIndex().associate { it.value to it.index } }

        /**
         * Bit 0 is the most significant bit of byte 0, the order toWords writes in.
         */
        private fun ByteArray.bit(i: Int) = (this[i / 8].toInt() shr (7 - i % 8)) and 1

        /** New entropy from [SecureRandom]. */
        @JvmStatic
        fun generate(): RootEntropy = RootEntropy(ByteArray(32).also { SecureRandom().nextBytes(it) })

        /**
         * Reads the text form made by [toWords] with the same [salt]. [passphrase] is needed if one was given there,
         * and ignored otherwise. Throws [UserError] for a word outside the list, a failed checksum, or a missing or
         * wrong passphrase.
         */
        @JvmStatic
        fun parse(value: String, passphrase: String?, salt: String): RootEntropy {
            // Case and spacing don't matter. An empty value splits to one word and fails the
            // count.
            val given = value.trim().lowercase().split(Regex("\\s+"))
            UserError.verify(given.size == 24 || given.size == 27, "The signing key should be 24 or 27 words, but has ${given.size}.")
            val indexes = given.map { wordIndex[it] ?: throw UserError("'$it' in the signing key is not a word of its word list.") }
            // 264 bits fill 33 bytes; 297 bits fill 38 bytes, the last one partly.
            val data = ByteArray((indexes.size * 11 + 7) / 8)
            for (i in 0 until indexes.size * 11) {
                if ((indexes[i / 11] shr (10 - i % 11)) and 1 == 1) data[i / 8] = (data[i / 8].toInt() or (0x80 shr (i % 8))).toByte()
            }
            // 24 words carry 256 payload bits, 27 words carry 288.
            val payloadBits = indexes.size * 11 * 32 / 33
            val payload = data.copyOf(payloadBits / 8)
            val hash = sha256(payload)
            UserError.verify((0 until payloadBits / 32).all { hash.bit(it) == data.bit(payloadBits + it) }, "The signing key's words don't match their checksum: check them for a typo.")
            // A 32-byte payload means no passphrase was used, and any passphrase given is ignored.
            if (payload.size == 32) return RootEntropy(payload)

            if (passphrase.isNullOrEmpty()) throw UserError("The signing key is protected by a passphrase, but none was given.")
            val key = PassphraseKey(passphrase, salt)
            val entropy = key.mask(payload)
            // The tag is payload bytes 32 to 35.
            UserError.verify(key.tag(entropy).contentEquals(payload.copyOfRange(32, 36)), "The passphrase for the signing key is wrong.")
            return RootEntropy(entropy)
        }
    }
}

/** [name] as an X.500 common name, e.g. `Example, Inc.` → `CN=Example\, Inc.`. */
fun convertToX500CN(name: String): String = "CN=" + Rdn.escapeValue(name)
