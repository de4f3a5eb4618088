package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigOrigin
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.config.BaseConfigView
import hydraulic.cryptography.RootEntropy
import hydraulic.factory.config.InputDefinition
import hydraulic.kotlin.utils.text.braceExpand
import hydraulic.utils.error.UserError
import java.util.SortedSet
import org.tinylog.kotlin.Logger

/**
 * The typed view of an app's build config, made from the config [AppConfigAssembler] produced. The properties read
 * the `app` section: each reads the key named after it, kebab-cased, with leading `_` dropped.
 *
 * @param initialOrigin where the build file came from, for errors about values that were rewritten.
 * @param getPassphrase asks for the passphrase of the root signing key, when one is needed.
 * @param target the build file's compatibility level.
 * @param rootEntropyFromKeyring the root key kept in the system keyring, for `app.signing-key = keyring`; null if none.
 */
class AppConfig(config: Config, val initialOrigin: ConfigOrigin, getPassphrase: () -> String?, val target: Int,
                internal val rootEntropyFromKeyring: () -> RootEntropy? = { null }) : BaseConfigView(config) {
    /** The Windows update modes, also the default for the Mac. */
    enum class UpdatesMode { BACKGROUND, AGGRESSIVE, NONE }

    enum class CompressionLevel { LOW, MEDIUM, HIGH }

    /** `app.signing-key` is `none`: there is no root key to derive signing keys from. */
    class NoSigningKeySupplied : UserError("No signing key is configured (app.signing-key = none). Run `conveyor keys generate` to make one.")

    // This throws ConfigException.Missing when there is no app section. Every property below reads
    // from this sub-config.
    private val app: Config = config.getConfig("app")

    /** Asked for only once, and only when a key needs it. */
    val passphrase: String? by lazy { getPassphrase() }

    // The Req and preread delegates read when the object is built, in declaration order. A missing
    // or bad key therefore fails construction, and the first such key in this order is the one
    // reported.
    val fsname: String by FsnameReqAndAlsoProvider<String, AppConfig>(app) { FsnameVerifier(it as String) }
    val version: String by AppConfigVersionReq<String, AppConfig>(app)
    val displayName: String by AppConfigDisplayNameReq<String, AppConfig>(app)
    val rdnsName: String by AppConfigRdnsNameReq<String, AppConfig>(app)
    val longFsname: String by LongFsnameReqProvider<String, AppConfig>(app)
    val longFsnameDir: String by LongFsnameDirReqProvider<String, AppConfig>(app)
    val revision: Int by RevisionReqProvider<Int, AppConfig>(app)
    val compressionLevel: CompressionLevel by CompressionLevelReqProvider<CompressionLevel, AppConfig>(app)
    val vendor: String? by VendorOptProvider<String, AppConfig>(true, app)
    val vcsUrl: String? by VcsUrlOptProvider<String, AppConfig>(true, app)
    val site: SiteConfig by SiteReqProvider<SiteConfig, AppConfig>(app)
    // When updates isn't set, it is BACKGROUND.
    val updates: UpdatesMode by AppConfigUpdatesOptOr<UpdatesMode, AppConfig>(true, app, UpdatesMode.BACKGROUND)

    // The sorted set collapses duplicate machines and fixes their order. That order, not the order
    // written, drives the per-machine scopes.
    val machines: SortedSet<Machine> by ReqAndConvertProvider<SortedSet<Machine>, AppConfig>(app, stringListTypeToken().type) { list ->
        (list as List<*>).map { Machine.parse(it as String) }.toSortedSet()
    }

    // This is recomputed from machines on every access.
    val targetingWindows: Boolean get() = machines.any { it.os == OperatingSystems.Windows }

    val mac: MacConfig? by AppConfigMacOpt<MacConfig?, AppConfig>(true, app)
    val windows: WindowsConfig? by AppConfigWindowsOpt<WindowsConfig?, AppConfig>(true, app)
    val linux: LinuxConfig? by LinuxOptProvider<LinuxConfig, AppConfig>(true, app)

    // The value is stored as Any? and cast back by electron. It is null when the key is absent.
    private val _electron: Any? by OptAndConvertDelegate(app, Config::class.java) { ElectronFactory(it as Config) }
    val electron: ElectronConfig? get() = _electron as ElectronConfig?

    private val _jvm: Config by JVMReqProvider<Config, AppConfig>(app)
    // This is a plain initializer, so it must stay below _jvm. Initializers run in declaration
    // order, and moving it up would read _jvm before its delegate exists.
    val jvm: JVMConfig = JVMConfig(_jvm, initialOrigin)

    /** The root key all signing keys are derived from; reading it may ask for the passphrase. */
    val signingKey: RootEntropy by lazy { SigningKeyParser(this)(app.getString("signing-key")) }

    // This runs after every initializer above it, so machines has already been read and checked.
    init {
        Logger.debug(TargetingMachinesMessage(machines))
    }

    // Each prefixToJVMOptionsKey call gives 10 keys, from "app.jvm.options" to
    // "app.jvm.linux.aarch64.options". Level 2 therefore adds 20 keys. The map is mutable and can
    // be added to at run time.
    companion object {
        /**
         * For each compatibility level, the keys it added: a build file stating an older level may not use them. The
         * JVM option keys came at level 2.
         */
        val compatibilityLevelsToNewKeys: MutableMap<Int, Set<String>> = mutableMapOf(
            2 to (prefixToJVMOptionsKey("app.jvm.") + prefixToJVMOptionsKey("app.jvm.gui.")).toSet()
        )

        /** The JVM option keys under [prefix]: `options`, then per OS and per machine, e.g. `mac.aarch64.options`. */
        fun prefixToJVMOptionsKey(prefix: String): List<String> =
            braceExpand("$prefix{,windows.,windows.amd64.,windows.aarch64.,mac.,mac.amd64.,mac.aarch64.,linux.,linux.amd64.,linux.aarch64.}options")

        /** The options for [machine] from the sections [config] holds, most general first. */
        internal fun optionsFor(config: Config, machine: Machine): Set<String> =
            listOf("options", "${machine.os}.options", "${machine.os}.${machine.cpu.identifier}.options")
                .flatMap { config.read(it, stringListTypeToken()) ?: emptyList() }.toCollection(LinkedHashSet())
    }
}

/**
 * The inputs [section] gives [machine]: its `inputs`, then those of the machine's OS, CPU and C library, or null when
 * it has none of these keys. The values carry their own origins, so [origin] isn't needed to read them.
 */
@Suppress("UNUSED_PARAMETER")
internal fun inputsFor(section: Config, machine: Machine, origin: ConfigOrigin): List<InputDefinition>? {
    // Keys run from most general to most specific. The last key is the machine's own string form,
    // added only when it has a C library. Keys absent from the section are dropped.
    val keys = listOfNotNull("inputs", "${machine.os}.inputs", "${machine.os}.${machine.cpu.identifier}.inputs",
        machine.libc?.let { "$machine.inputs" }).filter { section.hasPath(it) }
    // This returns null only when no key is present, so callers can tell no inputs apart from
    // inputs that are empty.
    return if (keys.isEmpty()) null else keys.flatMap { InputDefinition.fromConfig(it, section) }
}
