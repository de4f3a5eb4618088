package hydraulic.conveyor.win.signing

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.win.WindowsRootCertificatesTask

/** Picks the Windows signer the config asks for: the user's scripts, or signing with [keys]. */
@BaseScope
class WindowsSignerFactory(private val appConfig: AppConfig, private val keys: WindowsKeys) {
    /**
     * With [rootCerts], the internal signer checks the certificates chain to a Windows root, unless the certificate
     * is self-signed (it can't) or `app.windows.verify-certificate-chain` is false.
     */
    fun getSigner(rootCerts: WindowsRootCertificatesTask?): WindowsSigner {
        val windows = appConfig.windows
        // External scripts come before keys. If isExternallySigned is true and signingScripts is
        // null, the !! throws.
        if (windows?.isExternallySigned == true) return ExternalWindowsSigner(windows.signingScripts!!)
        // With no `app.windows` section there is no chain check.
        val verify = windows != null && windows.verifyCertificateChain && !windows.isSelfSigned
        // If verify is false or rootCerts is null, the signer gets no verifier.
        return InternalWindowsSigner(keys, appConfig, rootCerts?.verifier?.takeIf { verify })
    }
}
