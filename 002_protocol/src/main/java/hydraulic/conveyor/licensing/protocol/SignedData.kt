/*
 * Wraps serialized bytes with a signature and the signer's public key, and refuses to exist if the
 * signature fails to verify. sign encodes an object with licenseProtobufs, signs it with the
 * pair's private key, builds a SignedData (checked again in init) and encodes that as well. load
 * reverses the steps: decoding the outer bytes runs the same init check, checkPublicKeyIsIn
 * rejects keys outside the allowed set, and unwrap decodes the inner payload. A valid signature
 * only proves the bytes match the embedded key, so the key-set check is what ties the data to an
 * accepted signer.
 */
package hydraulic.conveyor.licensing.protocol

import java.security.KeyFactory
import java.security.KeyPair
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.X509EncodedKeySpec
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoNumber
import kotlinx.serialization.serializer

/** Serialized bytes together with their signature and the signer's public key; the signature is verified on construction. */
@Serializable
class SignedData private constructor (
    @ProtoNumber(1) val bytes: ByteArray,
    @ProtoNumber(2) private val signature: ByteArray,
    @ProtoNumber(3) private val publicKeyBytes: ByteArray,
    val publicKey: PublicKey = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(publicKeyBytes))
) {
    /**
     * Runs on both signing and decoding, so a changed payload or mismatched key throws during
     * construction; publicKey comes from publicKeyBytes parsed as an X.509 Ed25519 key.
     */
    init {
        val s = Signature.getInstance(publicKey.algorithm)
        s.initVerify(publicKey)
        s.update(bytes)
        if (!s.verify(signature))
            throw SignatureException("Signature didn't verify.")
    }

    /** Returns this object if signed by one of the given [expectedPublicKeys], or else throws an exception. */
    fun checkPublicKeyIsIn(expectedPublicKeys: Set<PublicKey>): SignedData {
        if (!expectedPublicKeys.contains(publicKey))
            throw WrongKeyException()
        return this
    }

    class WrongKeyException : RuntimeException("Signed with non-whitelisted public key.")

    companion object {
        /** Serializes [obj], signs it with [keyPair] and returns the encoded [SignedData]. */
        inline fun <reified T : Any> sign(obj: T, keyPair: KeyPair): ByteArray =
            sign<T>(obj, serializer<T>(), keyPair)

        fun <T : Any> sign(obj: T, strategy: SerializationStrategy<T>, keyPair: KeyPair): ByteArray {
            val bytes = licenseProtobufs.encodeToByteArray(strategy, obj)
            val s = Signature.getInstance(keyPair.private.algorithm)
            s.initSign(keyPair.private)
            s.update(bytes)
            val signature = s.sign()
            // Building the object verifies the new signature at once, so a key pair whose halves
            // don't match throws here.
            val data = SignedData(bytes, signature, keyPair.public.encoded)
            return licenseProtobufs.encodeToByteArray(data)
        }

        @OptIn(ExperimentalSerializationApi::class)
        inline fun <reified T> load(bytes: ByteArray, expectedPublicKeys: Set<PublicKey>): T {
            // Decoding constructs a SignedData, so the signature has already verified before the
            // allowed-key check runs.
            val signedBytes = licenseProtobufs.decodeFromByteArray<SignedData>(bytes)
                .checkPublicKeyIsIn(expectedPublicKeys)
            return signedBytes.unwrap()
        }
    }

    inline fun <reified T> unwrap(): T {
        // Uses the same licenseProtobufs format that sign used for the payload.
        return licenseProtobufs.decodeFromByteArray(serializer<T>(), bytes)
    }
}
