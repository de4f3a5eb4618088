package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigValue

/** The `app.electron` section. */
class ElectronConfig(config: Config) {
    /** Packing the app into an asar archive; nothing reads its settings here. */
    class AsarOptions(@Suppress("UNUSED_PARAMETER") config: Config)

    /** Null when `asar = false`. */
    val asar: AsarOptions? by ElectronConvertProvider<ConfigValue, ElectronConfig>(config, ConfigValue::class.java, AsarOptionsParser)
    /**
     * Like the other OptOr providers here, the arguments are preread, config and a default, so
     * prune falls back to true.
     */
    val prune: Boolean? by ElectronOptOrProvider<Boolean?, ElectronConfig>(true, config, true)
}

/** The `app.linux` section; nothing reads its settings here. */
class LinuxConfig(@Suppress("UNUSED_PARAMETER") config: Config)
