package hydraulic.cryptography

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.naming.ldap.Rdn

/**
 * The 32 random bytes every signing key is derived from. Its text form (the `app.signing-key` value) is the bytes in
 * dash-separated groups of 8 hex digits; with a passphrase the bytes are first XORed with a PBKDF2 key made from the
 * passphrase and a salt, so the same operation encodes and decodes.
 */
class RootEntropy(val bytes: ByteArray) {
    init {
        require(bytes.size == 32) { "Root entropy must be 32 bytes." }
    }

    fun toWords(passphrase: String?, salt: String): String =
        mask(bytes, passphrase, salt).joinToString("") { "%02x".format(it) }.chunked(8).joinToString("-")

    companion object {
        /** Reads the text form made by [toWords] with the same [passphrase] and [salt]. */
        fun parse(value: String, passphrase: String?, salt: String): RootEntropy {
            val hex = value.filter { !it.isWhitespace() && it != '-' }
            require(hex.length == 64 && hex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) { "The signing key is not 64 hex digits." }
            return RootEntropy(mask(hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), passphrase, salt))
        }

        private fun mask(bytes: ByteArray, passphrase: String?, salt: String): ByteArray {
            if (passphrase.isNullOrEmpty()) return bytes.copyOf()
            val spec = PBEKeySpec(passphrase.toCharArray(), salt.toByteArray(), 100_000, bytes.size * 8)
            val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            return ByteArray(bytes.size) { (bytes[it].toInt() xor key[it].toInt()).toByte() }
        }
    }
}

/** [name] as an X.500 common name, e.g. `Example, Inc.` → `CN=Example\, Inc.`. */
fun convertToX500CN(name: String): String = "CN=" + Rdn.escapeValue(name)
