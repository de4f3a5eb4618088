package hydraulic.conveyor.config.views

import com.typesafe.config.Config

internal object NotarizationConfigParser : (Config) -> MacConfig.NotarizationConfig {
    override fun invoke(config: Config): MacConfig.NotarizationConfig {
        // Each method is enabled by the presence of its own key, and several may be configured
        // together.
        val notarization = if (config.hasPath("app-specific-password")) MacConfig.Notarization(config) else null
        val externalNotarization = if (config.hasPath("script")) MacConfig.ExternalNotarization(config) else null
        // The API key is used when no other method is configured, or when a key id is given explicitly.
        val apiKey = if (notarization == null && externalNotarization == null || config.hasPath("key-id"))
            MacConfig.AppStoreConnectApiKey(config) else null
        return MacConfig.NotarizationConfig(
            apiKey,
            notarization,
            externalNotarization,
            MacConfig.NotarizationControl(config)
        )
    }
}
