package hydraulic.utils.hashing

import java.security.MessageDigest

/**
 * A color picked from the SHA-256 of [string], the same for the same string: hue in degrees (0..360), saturation
 * and lightness in 0..1, kept in a middle band so that white text stays readable on it.
 */
fun hashToHSLColor(string: String): Triple<Float, Float, Float> {
    val hash = MessageDigest.getInstance("SHA-256").digest(string.toByteArray())
    fun fraction(i: Int) = (hash[i].toInt() and 0xFF) / 255f
    return Triple(fraction(0) * 360f, 0.5f + fraction(1) * 0.3f, 0.35f + fraction(2) * 0.15f)
}
