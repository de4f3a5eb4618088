/*
 * Defines the JVM settings as an interface and implements it over a Config section. Each property
 * is delegated to a provider built from the same Config. Both JVMConfig and its nested Launcher
 * answer getOptions by handing their own Config and the machine to AppConfig.optionsFor. Two
 * private fields, `_cli` and `_additionalCaCerts`, are typed Any?, and public getters cast them to
 * their list types on each access.
 */
package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigValue
import dev.hydraulic.types.machines.Machine
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.toCasingStyle
import java.nio.file.Path

/** What the JVM launchers and the linked JDK are made from. */
interface IJVMConfig {
    /** A launcher executable: the class it starts and its JVM options. */
    interface Launcher {
        val mainClass: String?
        val exeName: String?
        val console: Boolean?
        val classPath: List<String>
        /**
         * Per target machine, so the same launcher can get different options on different
         * machines.
         */
        fun getOptions(forMachine: Machine): Set<String>
    }

    /** The JVM settings for Mac builds (`app.jvm.mac`). */
    interface Mac

    /** The JVM settings for Windows builds (`app.jvm.windows`). */
    interface Windows

    val windows: Windows
    val mac: Mac
    val modules: Set<String>
    val fileEncoding: String?
    val extractNativeLibraries: Boolean
    val stripDebugInfo: Boolean
    val jlinkFlags: List<String>
    val constantAppArguments: List<String>
    val unwantedJDKFiles: List<String>
    val systemProperties: Map<String, String>
    val gui: Launcher
    /**
     * Nullable, unlike gui; JVMConfig reads it through an optional delegate.
     */
    val cli: List<Launcher>?

    /** The JVM options for [forMachine]: `options`, then the OS's and the machine's. */
    fun getOptions(forMachine: Machine): Set<String>
}

/** The `app.jvm` section. */
class JVMConfig(private val config: Config, val initialOrigin: ConfigOrigin) : IJVMConfig {
    /**
     * A launcher reads each setting from the Config it was built with, passing true for preread.
     * classPath falls back to an empty list.
     */
    class Launcher(private val config: Config) : IJVMConfig.Launcher {
        override val mainClass: String? by LauncherMainClassOptProvider<Any?, Launcher>(true, config)
        override val exeName: String? by LauncherExeNameOptProvider<Any?, Launcher>(true, config)
        override val console: Boolean? by LauncherConsoleOptProvider<Any?, Launcher>(true, config)
        override val classPath: List<String> by LauncherClassPathOptOrProvider<Any?, Launcher>(true, config, emptyList())
        /**
         * Uses this launcher's own Config, not the enclosing JVMConfig's, so its options come from
         * its own section.
         */
        override fun getOptions(forMachine: Machine) = AppConfig.optionsFor(config, forMachine)
    }

    /**
     * These take the section's Config but read nothing from it.
     */
    class Mac(@Suppress("UNUSED_PARAMETER") config: Config) : IJVMConfig.Mac
    class Windows(@Suppress("UNUSED_PARAMETER") config: Config) : IJVMConfig.Windows

    /** A CA certificate file added to the JDK's trust store under [name]. */
    data class AdditionalCACert(val name: String, val path: Path)

    override val modules: Set<String> by ModulesReqProvider<Set<String>, JVMConfig>(config)
    override val jlinkFlags: List<String> by JlinkFlagsReqProvider<List<String>, JVMConfig>(config)
    override val constantAppArguments: List<String> by ConstantAppArgumentsReqProvider<List<String>, JVMConfig>(config)
    override val unwantedJDKFiles: List<String> by UnwantedJDKFilesReqProvider<List<String>, JVMConfig>(config)
    override val extractNativeLibraries: Boolean by ExtractNativeLibrariesReqProvider<Boolean, JVMConfig>(config)
    override val stripDebugInfo: Boolean by StripDebugInfoReqProvider<Boolean, JVMConfig>(config)
    override val fileEncoding: String? by FileEncodingOptProvider<Any?, JVMConfig>(true, config)
    /**
     * The section is fetched as a Config and turned into a string map by
     * SystemPropertiesConverter. The lambda receives Any, hence the cast.
     */
    override val systemProperties: Map<String, String> by ReqAndConvertMapProvider<Map<String, String>, JVMConfig>(config, Config::class.java) {
        SystemPropertiesConverter(it as Config)
    }
    /**
     * `this` is the JVMConfig still under construction. Properties declared below this line are
     * not yet initialized if the parser reads them during construction.
     */
    override val gui: Launcher by ReqAndConvertLauncherProvider<Launcher, JVMConfig>(config, ConfigValue::class.java) { GuiLauncherParser(this)(it as ConfigValue) }
    override val mac: Mac by JVMMacConfigProvider<Mac, JVMConfig>(config, Config::class.java) { Mac(it as Config) }
    override val windows: Windows by JVMWindowsConfigProvider<Windows, JVMConfig>(config, Config::class.java) { Windows(it as Config) }

    /**
     * Held as Any? and cast to a list of launchers by the cli getter. CliLaunchersParser also
     * receives this JVMConfig.
     */
    private val _cli: Any? by OptAndConvertDelegate(config, ConfigValue::class.java) { CliLaunchersParser(this)(it as ConfigValue) }
    @Suppress("UNCHECKED_CAST")
    override val cli: List<Launcher>? get() = _cli as List<Launcher>?

    private val _additionalCaCerts: Any? by OptAndConvertOrDelegate(config, Config::class.java, emptyList<AdditionalCACert>()) {
        // Parsed from the section as a Config, with an empty list as the fallback. The getter
        // below casts it on every access.
        AdditionalCACertsParser(it as Config)
    }
    @Suppress("UNCHECKED_CAST")
    val additionalCaCerts: List<AdditionalCACert> get() = _additionalCaCerts as List<AdditionalCACert>

    /**
     * Same call as Launcher.getOptions, but over this section's whole Config.
     */
    override fun getOptions(forMachine: Machine) = AppConfig.optionsFor(config, forMachine)

    /** The default executable name for a launcher of [className], e.g. `com.example.MyTool` → `my-tool`. */
    fun classNameToExeName(className: String): String = className.substringAfterLast('.').toCasingStyle(CasingStyle.KEBAB_CASE)
}
