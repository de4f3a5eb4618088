/*
 * Turns the signing-key string into root entropy. "none" throws NoSigningKeySupplied, "keyring"
 * loads from the system keyring or raises a UserError, and anything else is parsed with the app
 * passphrase.
 */
package hydraulic.conveyor.config.views

import hydraulic.cryptography.RootEntropy
import hydraulic.utils.error.UserError

internal class SigningKeyParser(private val appConfig: AppConfig): (String) -> RootEntropy {
    override operator fun invoke(value: String): RootEntropy {
        if(value == "none")
            throw AppConfig.NoSigningKeySupplied()
        else if (value == "keyring")
            return appConfig.rootEntropyFromKeyring() ?: throw UserError("app.signing-key is `keyring`, but no root key was found in a system keyring. Keyrings are only used on macOS.")
        else
            return RootEntropy.parse(value, appConfig.passphrase, "conveyor")
    }
}
