package hydraulic.config

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigResolveOptions
import com.typesafe.config.ConfigValueFactory

/** Turns the user's merged config ([initial]) and the program's [defaults] into the final, resolved config. */
fun interface ConfigAssembler {
    fun assemble(initial: Config, defaults: Config): Config
}

/** Collects computed values over [base]; see [buildConfig]. */
class ConfigBuilder(private val base: Config, private val originDescription: String) {
    /**
     * Only these values are returned by buildConfig; nothing from [base] is copied into the
     * result.
     */
    internal var puts: Config = ConfigFactory.empty(originDescription)
        private set

    /** [base] overlaid with what was put so far, resolved as far as it can be. */
    val partial: Config
        get() = puts.withFallback(base).resolve(ConfigResolveOptions.defaults().setAllowUnresolved(true))

    /** [value] is a String, a number, a Boolean or a list of these. */
    fun put(path: String, value: Any) {
        // A later put at the same path replaces the earlier one. In [partial], puts win over
        // [base].
        puts = puts.withValue(path, ConfigValueFactory.fromAnyRef(value, originDescription))
    }

    /** Unless [to] is already set, puts `fn(value of from)` at [to] when [from] is set and [fn] gives non-null. */
    fun derive(from: String, to: String, fn: (String) -> Any?) {
        // Read through [partial] so a value put earlier in the same block counts both as a source
        // and as already set.
        val p = partial
        if (p.hasPath(to) || !p.hasPath(from)) return
        fn(p.getString(from))?.let { put(to, it) }
    }
}

/** Runs [block] over [base] and returns only the values it put, with [originDescription] as their origin. */
fun buildConfig(base: Config, originDescription: String, block: ConfigBuilder.() -> Unit): Config =
    ConfigBuilder(base, originDescription).apply(block).puts
