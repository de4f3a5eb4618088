package hydraulic.conveyor.linux

import hydraulic.conveyor.app.BaseScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.cryptography.PGPClearSigner

/** The Linux package signing key, derived from the root key (`app.signing-key`) on first use, for the app's display name. */
@BaseScope
class LinuxKeys(appConfig: AppConfig) {
    /**
     * Lazy, so the key is derived only when a signer is first needed, and at most once per
     * LinuxKeys.
     */
    val signer: PGPClearSigner by lazy { PGPClearSigner(appConfig.signingKey, appConfig.displayName) }
}
