/*
 * Builds a PKIX certificate path from one end-entity certificate to a root certificate loaded from
 * files. buildPath turns each root file into a trust anchor. It offers the given certificates as
 * candidates through a collection store and turns builder failures into
 * UnableToBuildCertPathException. Roots are reloaded on every call.
 */
package hydraulic.conveyor.tasks.win

import hydraulic.cryptography.CryptographicFiles
import java.nio.file.Path
import java.security.InvalidAlgorithmParameterException
import java.security.cert.CertPathBuilder
import java.security.cert.CertPathBuilderException
import java.security.cert.CertStore
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import java.time.OffsetDateTime
import java.util.Date

class WindowsCertificatePathVerifier(private val rootPaths: List<Path>) {
    private val pathBuilder = CertPathBuilder.getInstance("PKIX")

    fun buildPath(certs: List<X509Certificate>, verifyAtTime: OffsetDateTime? = null): List<X509Certificate> {
        // single() throws if a root file holds zero certificates or more than one.
        val rootCerts = rootPaths.map { CryptographicFiles.loadCertificatesFrom(it, null).single() as X509Certificate }

        // Only end-entity certificates are accepted as the target of the path.
        val selectEndEntityCert = X509CertSelector()
        // A value of -2 makes the selector match only certificates that are not CAs.
        selectEndEntityCert.basicConstraints = -2

        val trustAnchors = rootCerts
            .map { TrustAnchor(it, null) }
            .toSet()

        val params = PKIXBuilderParameters(trustAnchors, selectEndEntityCert)
        params.addCertStore(CertStore.getInstance("Collection", CollectionCertStoreParameters(certs)))
        // A null time leaves the date unset, so validity is checked at the current time.
        params.date = verifyAtTime?.toInstant()?.let { Date.from(it) }
        // Revocation checking is off, so no CRL or OCSP lookups happen while building.
        params.isRevocationEnabled = false

        val result = try {
            pathBuilder.build(params) as PKIXCertPathBuilderResult
        } catch (e: InvalidAlgorithmParameterException) {
            throw UnableToBuildCertPathException("Could not find a suitable Windows certificate for signing. " +
                    "Please make sure the certificates provided contain exactly one end-entity certificate.", e)
        } catch (e: CertPathBuilderException) {
            throw UnableToBuildCertPathException("Could not build a certificate path between your certificate " +
                    "and the Windows certificate roots.", e)
        }

        // A PKIX path begins at the end-entity certificate and does not include the trust anchor.
        @Suppress("UNCHECKED_CAST")
        return result.certPath.certificates as List<X509Certificate>
    }
}
