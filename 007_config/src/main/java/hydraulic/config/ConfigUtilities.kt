package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigRenderOptions
import com.typesafe.config.ConfigValueFactory

object ConfigUtilities {
    /** The config as HOCON text, without origin comments. */
    fun getHocon(config: Config): String =
        config.root().render(ConfigRenderOptions.defaults().setOriginComments(false).setJson(false))

    /** The config as plain, formatted JSON. */
    fun getJson(config: Config): String = config.root().render(ConfigRenderOptions.concise().setFormatted(true))

    /**
     * Unlike ConfigBuilder.put, this sets no origin description of its own.
     */
    fun withValue(config: Config, path: String, value: Any): Config = config.withValue(path, ConfigValueFactory.fromAnyRef(value))

    /** One `key = value` line per leaf, sorted by key. */
    fun renderToFlatProperties(config: Config): String =
        config.entrySet().sortedBy { it.key }.joinToString("\n") { (k, v) -> "$k = ${v.render(ConfigRenderOptions.concise())}" }
}
