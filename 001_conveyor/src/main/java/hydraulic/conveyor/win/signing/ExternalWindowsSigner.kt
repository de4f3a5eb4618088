/*
 * Signs Windows files by running user-supplied shell commands, putting the file's quoted absolute
 * path in place of a placeholder variable in the script text. Binary signing is skipped with a
 * one-time warning when no binary script is configured, while MSIX signing requires its script to
 * be present.
 */
package hydraulic.conveyor.win.signing

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.shell.Shell
import hydraulic.shell.SubprocessFailed
import hydraulic.utils.error.UserError
import java.nio.file.Path
import org.tinylog.kotlin.Logger

class ExternalWindowsSigner(private val config: WindowsConfig.SigningScripts) : WindowsSigner {
    override val willSign get() = true

    fun signMSIX(file: Path) {
        Logger.debug { "Signing MSIX $file" }
        runSigner(file, config.msix!!, "MSIX")
    }

    override fun sign(file: Path) {
        if (config.binary == null) {
            PrintUtils.warnOnce("No script for signing Windows binaries specified (app.windows.sign.scripts.binary). Binaries won't be signed individually. Make sure your MSIX signing script can handle this.")
            return
        }
        runSigner(file, config.binary!!, "FILE")
    }

    private fun runSigner(file: Path, script: String, pathVar: String) {
        // For example, with pathVar "MSIX", every "$MSIX" in the script becomes the absolute path
        // wrapped in double quotes.
        val command = script.replace("\$$pathVar", "\"" + file.toAbsolutePath() + "\"")
        Shell.at(Path.of(".")).use { shell ->
            try {
                shell.invoke("$command >log:info 2>log:error >System.out 2>System.out")
            } catch(failed: SubprocessFailed) {
                throw UserError(failed.message!!)
            }
        }
    }

    override fun toString(): String {
        return "Signing via user provided scripts:" + "\n" + config
    }
}
