/*
 * Signs Windows files in-process with an Authenticode signer built lazily from the loaded signing
 * key and the app config. The key is loaded and the signer built only on first use. The signer
 * stays null when signing was not requested or no key exists, and then every sign call returns
 * without signing. An optional verifier can turn the certificate list into a path to the Windows
 * roots before the signer is built. Timestamping, HSM and I/O failures become user errors when
 * they match known causes, and anything else is rethrown.
 */
package hydraulic.conveyor.win.signing

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.win.UnableToBuildCertPathException
import hydraulic.conveyor.tasks.win.WindowsCertificatePathVerifier
import hydraulic.utils.error.UserError
import java.io.IOException
import java.net.MalformedURLException
import java.nio.file.Path
import java.security.ProviderException
import kotlin.system.measureTimeMillis
import net.jsign.AuthenticodeSigner
import net.jsign.Signable
import org.tinylog.kotlin.Logger

class InternalWindowsSigner(keys: WindowsKeys, appConfig: AppConfig, verifier: WindowsCertificatePathVerifier? = null) : WindowsSigner {
    /**
     * Loads the key on first read and asserts that it exists; toString reads it only once the
     * signer is non-null.
     */
    private val certificatesFingerprint: String by lazy { keys.signingKey!!.certificatesFingerprint }
    private val signer: AuthenticodeSigner? by lazy {
        if (appConfig.windows?.signingRequested != true) return@lazy null

        val key = keys.signingKey ?: return@lazy null
        val certificates = key.certificates.toTypedArray()

        val certificatesForSigner = try {
            // Without a verifier, the key's own certificates are used as given.
            verifier?.buildPath(certificates.toList())?.toTypedArray() ?: certificates
        } catch (e: Throwable) {
            when {
                e is UserError -> throw e
                // A chain-building failure becomes a user error naming the setting that disables
                // the check.
                e is UnableToBuildCertPathException -> throw UserError("Could not build a certificate path between your certificate and the Windows certificate roots. You can disable this check by setting `app.windows.verify-certificate-chain` to `false`.", e)
                else -> throw e
            }
        }
        AuthenticodeSigner(certificatesForSigner, key.keyPair.private)
            .withSignatureProvider(key.signatureProvider)
            .withProgramName(programName)
            .withTimestamping(true)
            .withTimestampingAuthority(tsa)
            .withTimestampingRetries(10)
    }
    /**
     * Read on first use; asserts that the windows config exists.
     */
    val tsa: String by lazy { appConfig.windows!!.timestampingServer }
    internal val programName: String = appConfig.displayName

    override val willSign get() = signer != null

    override fun sign(file: Path) {
        Logger.debug { "Signing ${file.fileName}, timestamped by $tsa" }
        sign(Signable.of(file.toFile()), false)
    }

    fun sign(signable: Signable, replace: Boolean) {
        val signer = signer ?: return
        // When replace is true, existing signatures on the file are replaced instead of added to.
        val actual = if (replace) signer.withSignaturesReplaced(true) else signer
        try {
            val t = measureTimeMillis {
                // The signable is closed after signing, even when signing throws.
                signable.use { actual.sign(it) }
            }
            Logger.trace { "Signing took $t msec " }
            // Signing that takes over 5000 ms, timestamping included, warns once so the user can
            // pick another TSA.
            if (t > 5000)
                PrintUtils.warnOnce("HSM or timestamping server $tsa is extremely slow (took >5 seconds to sign). " +
                            "Try setting a different TSA in app.windows.timestamping-server.")
        } catch (e: IllegalArgumentException) {
            // A malformed TSA URL is the user's to mend; any other cause is rethrown, so a file is
            // never left unsigned without an error.
            when (val cause = e.cause) {
                is MalformedURLException -> throw UserError(cause)
                else -> throw e
            }
        } catch (e: ProviderException) {
            val cause = e.cause
            // The PKCS#11 exception class is matched by name, so the code needs no compile-time
            // reference to that internal class.
            when (cause?.let { it::class.java.name }) {
                "sun.security.pkcs11.wrapper.PKCS11Exception" -> {
                    Logger.error(e)
                    throw UserError("HSM communication error: " + cause?.message)
                }
                else -> throw e  // Re-throw other exceptions
            }
        } catch (e: Exception) {
            // Any I/O failure anywhere in the cause chain is reported as a user error.
            var ex: Throwable? = e
            while (ex != null) {
                if (ex is IOException) throw UserError("I/O Error while trying to sign. Please try again later.", e)
                ex = ex.cause
            }

            // Failures with no I/O cause propagate unchanged.
            throw e
        }
    }

    override fun toString(): String {
        return signer?.let { "" +
                "Cert chain fingerprint: $certificatesFingerprint" +
                "\nTSA: $tsa" +
                ""
        } ?: "Signing not requested for Windows."
    }
}
