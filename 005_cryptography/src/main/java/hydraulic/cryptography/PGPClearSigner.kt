package hydraulic.cryptography

import java.io.ByteArrayOutputStream
import java.util.Date
import org.bouncycastle.bcpg.ArmoredOutputStream
import org.bouncycastle.bcpg.HashAlgorithmTags
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags
import org.bouncycastle.bcpg.sig.KeyFlags
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.openpgp.PGPKeyRingGenerator
import org.bouncycastle.openpgp.PGPSecretKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair

/**
 * An OpenPGP signing key (Ed25519, self-certified for [userId]) derived from [entropy], for signing Linux packages and
 * repositories. The key and signature dates are fixed, so the same entropy always gives the same key, fingerprint and
 * [privateKeyBytes].
 */
class PGPClearSigner(entropy: RootEntropy, userId: String) {
    val secretKeys: PGPSecretKeyRing

    init {
        val generator = Ed25519KeyPairGenerator()
        // The "pgp" purpose keeps this key's stream apart from other keys derived from the same
        // entropy.
        generator.init(Ed25519KeyGenerationParameters(DeterministicPRNG.create(entropy.bytes, "pgp")))
        // The algorithm id and CREATED are both hashed into the fingerprint, so changing either
        // gives a different key.
        val keyPair = BcPGPKeyPair(PublicKeyAlgorithmTags.EDDSA_LEGACY, generator.generateKeyPair(), CREATED)
        val subpackets = PGPSignatureSubpacketGenerator().apply {
            // With a fixed time, and with Ed25519 signatures being deterministic, the
            // self-certification bytes come out the same on every run.
            setSignatureCreationTime(false, CREATED)
            setKeyFlags(false, KeyFlags.CERTIFY_OTHER or KeyFlags.SIGN_DATA)
        }
        // A null key encryptor stores the secret key unencrypted. SHA-512 is the hash used for the
        // self-certification.
        secretKeys = PGPKeyRingGenerator(
            PGPSignature.POSITIVE_CERTIFICATION, keyPair, userId,
            BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), subpackets.generate(), null,
            BcPGPContentSignerBuilder(keyPair.publicKey.algorithm, HashAlgorithmTags.SHA512), null
        ).generateSecretKeyRing()
    }

    /** The unencrypted secret key ring in ASCII armour, as `gpg --import` reads it. */
    val privateKeyBytes: ByteArray
        get() = ByteArrayOutputStream().also { bytes -> ArmoredOutputStream(bytes).use { secretKeys.encode(it) } }.toByteArray()

    private companion object {
        /** 2020-01-01T00:00:00Z. Part of the key's fingerprint, so it must never change. */
        val CREATED = Date(1577836800_000L)
    }
}
