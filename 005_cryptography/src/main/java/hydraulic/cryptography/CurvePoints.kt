package hydraulic.cryptography

import java.security.interfaces.EdECPublicKey

object CurvePoints {
    /** The raw 32-byte form of an Ed25519 public key (RFC 8032 §5.1.2): y little-endian, with x's parity in the top bit. */
    @JvmStatic
    fun encodeRaw(pub: EdECPublicKey): ByteArray {
        // toByteArray is big-endian and shorter than 32 bytes when y has leading zero bytes. Those
        // high bytes stay zero after the reversal.
        val bigEndian = pub.point.y.toByteArray()
        val raw = ByteArray(32) { if (it < bigEndian.size) bigEndian[bigEndian.size - 1 - it] else 0 }
        // y is below 2^255, so bit 255 is free to hold x's parity.
        if (pub.point.isXOdd) raw[31] = (raw[31].toInt() or 0x80).toByte()
        return raw
    }
}
