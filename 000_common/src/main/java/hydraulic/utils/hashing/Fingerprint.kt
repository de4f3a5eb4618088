package hydraulic.utils.hashing

import hydraulic.kotlin.utils.text.toHexString
import java.nio.file.Files
import java.nio.file.Path
import java.security.DigestInputStream
import java.security.MessageDigest

/*
 * Fingerprints identify content in marks and cache keys, so they are stored: the algorithm is fixed as SHA-256 of the
 * bytes (a string's UTF-8 bytes), written as lower-case hex. Changing it invalidates every stored fingerprint.
 */

/** The fingerprint of this file's content. */
fun Path.fingerprint(): String = DigestInputStream(Files.newInputStream(this), MessageDigest.getInstance("SHA-256")).use {
    it.transferTo(java.io.OutputStream.nullOutputStream())
    it.messageDigest.digest().toHexString()
}

/** The fingerprint of this string's UTF-8 bytes. */
fun String.fingerprint(): String = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8)).toHexString()
