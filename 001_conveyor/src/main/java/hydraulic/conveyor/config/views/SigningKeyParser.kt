package hydraulic.conveyor.config.views

import hydraulic.cryptography.RootEntropy

internal class SigningKeyParser(private val appConfig: AppConfig): (String) -> RootEntropy {
    override operator fun invoke(value: String): RootEntropy {
        // The literal "none" means no key was given and is reported as its own error rather than
        // as a parse failure.
        if(value == "none")
            throw AppConfig.NoSigningKeySupplied()
        else
            return RootEntropy.parse(value, appConfig.passphrase, "conveyor")
    }
}
