/*
 * Produces a readable report of the Windows signing certificate chain. It first returns an
 * explanatory message when no chain applies: no Windows config or Windows machine, no signing key,
 * a self-signed certificate, or external signing. Otherwise it has the root certificates task's
 * verifier build a path from the signing key's certificates and lists each certificate's subject.
 */
package hydraulic.conveyor.tasks.win

import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.win.signing.WindowsKeys
import hydraulic.factory.tasks.SupplierTask
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError

@BaseScope
class WindowsCertificatePathTask(val config: AppConfig, private val keys: WindowsKeys, private val rootCertsTask: WindowsRootCertificatesTask) : SupplierTask<String>(), CanRequireSigningKey {
    override fun supply(shell: Shell): String {
        // Both checks are needed, because a windows section alone does not mean a Windows machine
        // was requested.
        if (config.windows == null || !config.machines.map { it.os }.toSet().contains(OperatingSystems.Windows))
            return "No Windows certificate path built because no packaging for Windows was required."
        if (keys.signingKey == null)
            return "No Windows certificate path built because no Windows signing was requested."
        if (config.windows!!.isSelfSigned)
            return "No Windows certificate path built because a self-signed certificate is being used."
        if (config.windows!!.isExternallySigned)
            return "No Windows certificate path built because an external script is being used for signing."

        // Failures to build the path are reported to the user as a UserError.
        val path = try {
            rootCertsTask.verifier.buildPath(keys.signingKey!!.certificates)
        } catch (e: UserError) {
            // UserError is rethrown first so it passes through unchanged instead of being wrapped
            // again.
            throw e
        } catch (e: UnableToBuildCertPathException) {
            // Wrapping turns the verifier's failure into an error reported to the user.
            throw UserError(e)
        }
        return buildString {
            appendLine("Windows certificate path:")
            // One line per certificate, in the order of the built path, each showing the subject's
            // X.500 name.
            path.forEach { cert ->
                appendLine("  * ${cert.subjectX500Principal}")
            }
        }
    }
}
