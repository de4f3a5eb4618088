/*
 * Provides the Windows signing key for an app config, with a cheap check that needs no key load
 * and a lazily loaded key. The quick check reads only config flags and tests whether files exist.
 * The key itself is loaded once on first access, and HSM login failures during that load become
 * user errors.
 */
package hydraulic.conveyor.win.signing

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.utils.error.UserError
import java.io.IOException
import java.nio.file.Files
import javax.security.auth.login.LoginException

/**
 * Holds the Windows signing key, which is loaded lazily from the config.
 */
@BaseScope
class WindowsKeys(appConfig: AppConfig) {
    val hasKeyQuickCheck: Boolean =
        if (!appConfig.targetingWindows)
            false
        else appConfig.windows!!.let {
            when {
                it.isExternallySigned -> false
                // A derived key counts when it is self-signed or its certificate file exists.
                it.signingKey.derived && (it.isSelfSigned || Files.exists(it.certificateAsPath)) -> true
                else -> it.signingKey.keyStoreOrDriver?.path?.let { p -> Files.exists(p) } == true || it.signingKey.isCloudSigning
            }
        }

    val signingKey: X509SigningKey? by lazy {
        if (!appConfig.targetingWindows)
            null
        else {
            try {
                CodeSigningKey.loadFrom(
                    appConfig.windows!!,
                    appConfig.signingKey,
                    CodeSigningKey.Type.WINDOWS,
                    appConfig.passphrase
                ) as X509SigningKey
            } catch (e: IOException) {
                // An IOException without a cause is rethrown as is.
                val cause = e.cause ?: throw e
                when (cause) {
                    is LoginException -> {
                        val nested = cause.cause
                        // An expired PIN is recognised by the message on the login exception's own
                        // cause.
                        if (nested?.message == "CKR_PIN_EXPIRED")
                            throw UserError("Could not log in to HSM. Your PIN has expired.")

                        throw UserError("Could not log in to HSM", cause)
                    }

                    else -> throw IOException("Could not communicate with HSM", e)
                }
            }
        }
    }
}
