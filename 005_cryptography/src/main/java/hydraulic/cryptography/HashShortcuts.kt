@file:JvmName("HashShortcuts")

package hydraulic.cryptography

import java.nio.ByteBuffer
import java.security.MessageDigest

/** Calculates the SHA-1 hash of the bytes in [bytes]. Assumes the [MessageDigest] is in the default state of just-created or just-reset (i.e. has no state). */
@JvmOverloads
fun sha1(bytes: ByteArray, offset: Int = 0, len: Int = bytes.size, md: MessageDigest = MessageDigest.getInstance("SHA-1")): ByteArray {
    // The ByteArray overloads never check md's algorithm, so a passed-in digest decides which hash
    // comes back.
    md.update(bytes, offset, len)
    // digest() also resets md, so a caller's instance can be passed again for the next hash.
    return md.digest()
}

/** Calculates the SHA-256 hash of the bytes in [bytes]. Assumes the [MessageDigest] is in the default state of just-created or just-reset (i.e. has no state). */
@JvmOverloads
fun sha256(bytes: ByteArray, offset: Int = 0, len: Int = bytes.size, md: MessageDigest = MessageDigest.getInstance("SHA-256")): ByteArray {
    md.update(bytes, offset, len)
    return md.digest()
}

/** Calculates the SHA-256 hash of the remaining bytes in [bytes]. [messageDigest] must be a SHA-256 digest. */
@JvmOverloads
fun sha256(bytes: ByteBuffer, messageDigest: MessageDigest = MessageDigest.getInstance("SHA-256")): ByteArray {
    return messageDigest.let {
        require(it.algorithm == "SHA-256")
        // Consumes the buffer: its position ends at its limit, so hashing it again needs a rewind
        // first.
        it.update(bytes)
        it.digest()
    }
}

/** Calculates the SHA-512 hash of the bytes in [bytes]. Assumes the [MessageDigest] is in the default state of just-created or just-reset (i.e. has no state). */
@JvmOverloads
fun sha512(bytes: ByteArray, offset: Int = 0, len: Int = bytes.size, md: MessageDigest = MessageDigest.getInstance("SHA-512")): ByteArray {
    md.update(bytes, offset, len)
    return md.digest()
}

/** Calculates the SHA-512 hash of the remaining bytes in [bytes]. [messageDigest] must be a SHA-512 digest. */
@JvmOverloads
fun sha512(bytes: ByteBuffer, messageDigest: MessageDigest = MessageDigest.getInstance("SHA-512")): ByteArray {
    return messageDigest.let {
        require(it.algorithm == "SHA-512")
        it.update(bytes)
        it.digest()
    }
}

/** The SHA-512 hash of this array. Named apart on the JVM from [sha512]`(bytes)`, which has the same signature there. */
@JvmName("sha512Of")
fun ByteArray.sha512(): ByteArray = sha512(this)
