// STAND-IN: Apple code signing is not available in this build. Signing a Mach-O bundle (code directories of page
// hashes, requirements, entitlements, a CMS signature with Apple's certificate chain and timestamp server,
// `_CodeSignature/CodeResources`, nested bundles) is far larger than everything that calls it, and no package from
// Maven Central does it. So this signer signs nothing: it says so in the cache key and refuses to sign. Unsigned Intel
// (amd64) apps build; Apple Silicon (aarch64) apps need signing, so that task stays unavailable or fails. See README.
package hydraulic.conveyor.mac

import com.typesafe.config.Config
import dev.hydraulic.progress.api.ProgressReport
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.JarSigner
import hydraulic.utils.error.UserError
import java.nio.file.Path

/** Signs Mac bundles with the Developer ID key in [keys]; in this build, a stand-in that can't sign (see the top). */
@Suppress("UNUSED_PARAMETER")
class MacSigner(appConfig: AppConfig, keys: MacKeys, infoPList: Config) : JarSigner {
    /** What signing a build gets, for cache keys. */
    fun summarize(): String = "Apple code signing is not available in this build; Mac apps are left unsigned."

    /** Would sign the bundle at [bundle] (keeping extended attributes in [attrsDir]); refuses here. */
    fun signBundle(bundle: Path, attrsDir: Path, tracker: ProgressReport.Tracker): Nothing =
        throw UserError("Apple code signing is not available in this build, so ${bundle.fileName} can't be signed. Set app.mac.sign = false to build an unsigned Intel app.")
}
