package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigValue
import com.typesafe.config.ConfigValueType
import hydraulic.config.ConfigReaders
import hydraulic.config.reqAndConvert
import java.nio.file.Path

/** The `app.windows` section. */
class WindowsConfig(private val config: Config) {
    /** Shell commands that sign in place of Conveyor (`app.windows.sign.scripts`); `$MSIX` and `$FILE` name the file. */
    class SigningScripts(config: Config) {
        /**
         * Preread, so both scripts are read when SigningScripts is built, and WindowsConfig builds
         * it during its own construction.
         */
        val msix: String? by SigningScriptsMsixOptProvider(true, config)
        val binary: String? by SigningScriptsBinaryOptProvider(true, config)

        /**
         * For display; an absent script shows as "not set".
         */
        override fun toString() = "MSIX: ${msix ?: "not set"}\nBinary: ${binary ?: "not set"}"
    }

    /** How the installed app checks for updates. */
    interface Updates {
        /** Hours between checks at launch; null for checks in the background only. */
        val launchCheckFrequency: Int?

        /** Whether the app waits for the update check before it starts. */
        val blockStart: Boolean
    }

    class UpdatesImpl(config: Config) : Updates {
        override val launchCheckFrequency: Int? by LaunchCheckFrequencyOptProvider(true, config)
        /**
         * Defaults to false, so the app starts without waiting when the key is absent.
         */
        override val blockStart: Boolean by BlockStartOptOrProvider(true, config, false)
    }

    /** `app.windows.sign`: `true`/`false`, or an object such as `{ scripts { … } }`, which also requests signing. */
    private val _sign: Any? by OptAndConvertOrDelegate(config, ConfigValue::class.java, false) {
        (it as ConfigValue).valueType() == ConfigValueType.OBJECT || it.unwrapped() == true
    }
    /**
     * A present value maps by the lambda above: an object or boolean true gives true; false, or a
     * string such as "true", gives false.
     */
    val signingRequested: Boolean get() = _sign as Boolean

    /**
     * hasPath is true even for an empty `sign.scripts {}`, which gives SigningScripts with both
     * scripts null and makes isExternallySigned true.
     */
    val signingScripts: SigningScripts? =
        if (config.hasPath("sign.scripts")) SigningScripts(config.getConfig("sign.scripts")) else null

    /** Signing is done by the user's [signingScripts]. */
    val isExternallySigned: Boolean get() = signingScripts != null

    val signingKey: SigningKeyConfig by config.reqAndConvert(SigningKeyConverter)

    /** A certificate file, or `self signed by <X.500 name>`. */
    val certificate: String by RequiredStringProvider<Any?, WindowsConfig>(config)

    /** A derived key with a `self signed by …` [certificate]; a key store brings its own certificates. */
    val isSelfSigned: Boolean get() = signingKey.derived && certificate.startsWith(SELF_SIGNED_PREFIX)

    /** The certificate file, relative to the file that names it. */
    val certificateAsPath: Path get() = ConfigReaders.getFilePath(config.getValue("certificate"))

    val timestampingServer: String by RequiredStringProvider<Any?, WindowsConfig>(config)

    /**
     * Defaults to true and is read once, as a Boolean; only an absent value takes the default.
     */
    private val _verifyCertificateChain: Any? by WindowsOptOrDelegate(true, config, true)
    val verifyCertificateChain: Boolean get() = _verifyCertificateChain as Boolean

    private val _updates: Any? by OptAndConvertDelegate(config, ConfigValue::class.java) { UpdatesConfigParser(it as ConfigValue) }
    /**
     * _updates holds whatever UpdatesConfigParser returned, and each read casts it to Updates.
     */
    val updates: Updates? get() = _updates as Updates?

    companion object {
        // The trailing space is part of the prefix: "self signed by CN=x" matches and "self signed
        // byCN=x" does not.
        const val SELF_SIGNED_PREFIX = "self signed by "
    }
}
