package hydraulic.conveyor.tasks.win

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.cryptography.sha256
import hydraulic.factory.builds.BuildContext
import hydraulic.factory.tasks.cached.CachedTreeTask
import hydraulic.kotlin.utils.text.toHexString
import hydraulic.shell.Shell
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.io.path.listDirectoryEntries

/**
 * The root certificates a Windows signing certificate must chain to, one DER `.cer` file each, as the
 * [WindowsCertificatePathVerifier] reads them. They are the roots the JDK trusts (its `cacerts` store, or the
 * `javax.net.ssl.trustStore` given), which share their code signing roots with the Windows root program.
 */
@BaseScope
class WindowsRootCertificatesTask(buildContext: BuildContext) : CachedTreeTask(buildContext) {
    private val roots: List<X509Certificate> by lazy {
        // init(null) loads the JDK's default trust store, which is cacerts or
        // `javax.net.ssl.trustStore`.
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
        factory.trustManagers.filterIsInstance<X509TrustManager>().flatMap { it.acceptedIssuers.toList() }
    }

    /**
     * The fingerprint covers all the roots, so a changed trust store gives a new key and a rebuilt
     * folder.
     */
    override val cacheKey: String
        get() = "windows-root-certificates " + X509SigningKey.fingerprint(roots)

    override fun build(shell: Shell) {
        // Each name is the first 16 hex digits of the certificate's SHA-256, so names are the same
        // on every run, and the same certificate twice writes one file.
        roots.forEach { shell.write("${sha256(it.encoded).toHexString().take(16)}.cer", it.encoded) }
    }

    /**
     * Sorted so the verifier gets the files in a fixed order. It is lazy, so it reads the built
     * folder on first use.
     */
    val verifier: WindowsCertificatePathVerifier by lazy { WindowsCertificatePathVerifier(result.listDirectoryEntries().sorted()) }
}
