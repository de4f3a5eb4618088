package hydraulic.conveyor.config.views

import com.typesafe.config.Config
import com.typesafe.config.ConfigException
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.ConfigValueFactory

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import dev.hydraulic.types.mimetyped.MimeTypedString

import hydraulic.app.printables.PrintUtils
import hydraulic.config.ConfigAssembler
import hydraulic.config.ConfigUtilities
import hydraulic.config.ConfigBuilder
import hydraulic.config.buildConfig
import hydraulic.conveyor.app.Conveyor
import hydraulic.cryptography.convertToX500CN
import hydraulic.factory.config.InputDefinition
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.UserInput
import hydraulic.utils.os.OperatingSystemPaths

import java.nio.file.Paths
import java.util.Locale
import java.util.SortedSet
import java.util.TreeSet

import org.tinylog.kotlin.Logger

class AppConfigAssembler(private val origin: ConfigOrigin, private val compatibilityLevel: Int) : ConfigAssembler {
    /** Extracts (name, version) from a file name like name-1.2.3.ext, or null if it can't be parsed. */
    private fun extractNameAndVersionFromFileName(fileName: String): Pair<String, String?>? {
        // Any parse failure, including empty parts reached by it[0], is swallowed and reported as
        // null so callers can raise a user-facing error instead.
        try {
            // Split on - and _
            val fileParts = fileName.split('-', '_')
            // If only one part, then identify name from prefix
            if (fileParts.size == 1)
                // With no '-' or '_' the name is whatever comes before the first dot and the
                // version is null, e.g. "tool.jar" gives ("tool", null).
                return Pair(fileParts.first().split('.').first(), null)
            // Otherwise, identify as the first sequence of parts that begin with a non-digit character
            // and the parts following as digits (version)
            val namePrefixParts = fileParts.takeWhile { !it[0].isDigit() }
            // Joining with '-' means a version like "1.2-beta" is split again on dots below. Text
            // after the first non-digit dot part is dropped.
            val versionParts = fileParts.drop(namePrefixParts.size).joinToString("-")
            // Everything after the name parts is joined and then cut at the first dot-separated
            // piece that doesn't start with a digit, so "myapp-1.2.3.jar" gives ("myapp",
            // "1.2.3"). An empty piece makes it[0] throw, which the catch turns into null.
            return Pair(namePrefixParts.joinToString("-"), versionParts.split('.').takeWhile { it[0].isDigit() }.joinToString("."))
        } catch (e: Exception) {
            Logger.debug { "Couldn't extract name and version from file name: $fileName (${e.message})" }
            return null
        }
    }

    /**
     * Only the leading non-numeric parts are used and each is capitalised, so "my-app-1.0" becomes
     * "My App". An empty part from a doubled separator throws on it[0].
     */
    private fun fsNameToDisplayName(fsName: String) =
            fsName.split('-', '.').takeWhile { !it[0].isDigit() }.map {
                if (it.isNotEmpty() && it[0].isLowerCase())
                    it[0].titlecase(Locale.getDefault()) + it.substring(1)
                else
                    it
            }.joinToString(" ")

    private fun enhancedDefaults(staticDefaults: Config): Config {
        // At level 12 and above the static defaults are used unchanged. Each older level adds one
        // more layer on top, and each newer layer stays as the fallback.
        if (compatibilityLevel >= 12) return staticDefaults
        // Each lower compatibility level layers the defaults of older versions on top.
        val preV12Defaults = """
             app.windows.manifests.msix.background-color = "#ffffff"
             app.electron.asar = false
             app.electron.prune = false
             app.theme = light
        """
        Logger.debug { "Applying pre-v12 defaults due to compatibility level:\n${preV12Defaults}" }
        // The legacy values take priority over staticDefaults because withFallback only fills in
        // keys the receiver lacks.
        var result = ConfigFactory.parseString(preV12Defaults, ConfigParseOptions.defaults().setOriginDescription("Conveyor legacy defaults (v < 12)")).withFallback(staticDefaults)
        if (compatibilityLevel >= 11) return result

        val preV11Defaults = """
             app.mac.deltas = 0
        """
        Logger.debug { "Applying pre-v11 defaults due to compatibility level:\n${preV11Defaults}" }
        result = ConfigFactory.parseString(preV11Defaults, ConfigParseOptions.defaults().setOriginDescription("Conveyor legacy defaults (v < 11)")).withFallback(result)
        if (compatibilityLevel >= 10) return result

        val preV10Defaults = """
            app {
                windows.manifests.msix.reinstall-if-required = false
            }
        """
        Logger.debug { "Applying pre-v10 defaults due to compatibility level:\n${preV10Defaults}" }
        result = ConfigFactory.parseString(preV10Defaults, ConfigParseOptions.defaults().setOriginDescription("Conveyor legacy defaults (v < 10)")).withFallback(result)
        // Levels 7 to 9 skip the pre-v7 layer. Only levels below 7 get it.
        if (compatibilityLevel >= 7) return result

        val preV7Defaults = """
            app {
                icons = [ "icon-*.png" ]

                linux.symlinks = [
                    ${'$'}{app.linux.prefix}/bin/${'$'}{app.fsname} -> ${'$'}{app.linux.install-path}/bin/${'$'}{app.fsname}
                    logs -> /var/log/${'$'}{app.long-fsname-dir}
                    data -> /var/lib/${'$'}{app.linux.var-lib-dir}
                    cache -> /var/cache/${'$'}{app.long-fsname-dir}
                ]
                
                jvm {
                    extract-native-libraries = true
                    
                    system-properties {
                        // Java Native Access: https://github.com/java-native-access/jna/issues/384
                        jna.nosys = false
                    
                        // FlatLAF: a modern Swing theme.
                        flatlaf.nativeLibraryPath = system
                    }
                }
            }

        """.trimIndent()
        Logger.debug { "Applying pre-v7 defaults due to compatibility level:\n${preV7Defaults}" }
        result = ConfigFactory.parseString(preV7Defaults, ConfigParseOptions.defaults().setOriginDescription("Conveyor legacy defaults (v < 7)")).withFallback(result)
        return result
    }

    override fun assemble(initial: Config, defaults: Config): Config {
        // User settings in initial win over every default, including the legacy layers.
        var stage = initial.withFallback(enhancedDefaults(defaults))

        // First, build an intermediate config that we can operate on to populate defaults in some convenient fashion.
        // Once we have them we can then build the actual object model after resolving everything.
        val extras: Config = try {
            // The builder reads a partially resolved view, so keys that are put here are only
            // defaults. Values set explicitly by the user are never overwritten.
            buildConfig(stage, "Calculated defaults") {
                fun rejectUnparseableFirstFile(nameAndVersion: Pair<String, String?>?) {
                    if (nameAndVersion == null)
                        throw UserError("No explicit name/version are supplied but the first input could not be parsed, so we can't derive appropriate default values. Please specify the fsname and version keys specifically, or make sure your primary application file is the first input (without globbing).")
                }

                val inputs = try {
                    // Inputs that depend on unresolved substitutions can't be expanded yet, so
                    // defaults fall back to an empty list rather than failing here.
                    InputDefinition.fromConfig("app.inputs", partial)
                } catch (e: ConfigException.NotResolved) {
                    PrintUtils.printWarning("Your base inputs list depends on one or more unresolved values. Default values won't be calculated from them.")
                    listOf<InputDefinition>()
                }

                // Work out the name and version from the first input, if there is one.
                val nameAndVersion = when {
                    inputs.isEmpty() -> {
                        // With no inputs there is nothing to derive from, so both keys must be
                        // explicit. nameAndVersion is null and is never dereferenced, because the checks below
                        // see the keys present.
                        if (!partial.hasPath("app.fsname") || !partial.hasPath("app.version"))
                            throw UserError("Your config must specify the fsname and version keys if you have no generic inputs.")
                        null
                    }

                    else -> {
                        // The file name of the first input gives the default name and version. Globs and data: URLs
                        // can't be used for this.
                        val firstInputURLs = inputs.first().expandToURLs(null)

                        when {
                            // A glob that matches nothing yields no URLs. nameAndVersion then becomes null and
                            // rejectUnparseableFirstFile raises a user error if a derived key is
                            // needed.
                            firstInputURLs.isEmpty() -> null
                            else -> {
                                val firstInput = firstInputURLs.first()
                                Logger.trace { "First input URL is $firstInput" }
                                when {
                                    firstInput.scheme == "file" -> {
                                        // Stripping the leading slashes leaves a path that
                                        // Paths.get can still take the file name from.
                                        firstInput.schemeSpecificPart.trimStart('/')
                                    }

                                    firstInput.scheme == "data" -> {
                                        // data: URLs have no file name, so nothing can be derived
                                        // from them.
                                        null
                                    }

                                    else -> {
                                        firstInput.path
                                    }
                                }.takeIf { it != null && !it.contains('*') && !it.contains('?') }?.let { inputPath ->
                                    Paths.get(inputPath).fileName?.let { fileName ->
                                        extractNameAndVersionFromFileName(
                                            fileName.toString()
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // Calculate app.fsname.
                val fsName: String
                if (!partial.hasPath("app.fsname")) {
                    rejectUnparseableFirstFile(nameAndVersion)
                    // The file-derived name is lowercased for fsname. The display name below is
                    // built from this lowercased form.
                    put("app.fsname", nameAndVersion!!.first.lowercase().also { fsName = it })
                } else
                    fsName = partial.getString("app.fsname")

                // Calculate app.version.
                if (!partial.hasPath("app.version")) {
                    rejectUnparseableFirstFile(nameAndVersion)
                    // A file name with no digit parts gives an empty or null version, and a null
                    // version is rejected here.
                    val version = nameAndVersion!!.second ?: throw UserError("No version key is given and the version number couldn't be extracted from the path of the first input.")
                    put("app.version", version)
                }

                // Compute the set of machines to support.
                if (!partial.hasPath("app.machines"))
                    calculateMachinesKey()

                // Calculate all long-fsname variants
                derive("app.vendor", "app.vendor-fsname") {
                    // Dots are removed before pathifying, so a vendor such as "Example Inc." gives
                    // a path-safe name without the trailing dot.
                    OperatingSystemPaths.pathify(it.filter { it != '.' })
                }
                derive("app.vendor-fsname", "app.long-fsname") { "$it-$fsName" }
                derive("app.vendor-fsname", "app.long-fsname-dir") { "$it/$fsName" }
                // These fire only if the vendor-based derivations above didn't set the key, so
                // without a vendor the long names equal fsname.
                derive("app.fsname", "app.long-fsname") { it }
                derive("app.fsname", "app.long-fsname-dir") { it }

                // Calculate display names
                derive("app.vendor", "app.display-name") { "$it ${fsNameToDisplayName(fsName)}" }
                derive("app.fsname", "app.display-name") { fsNameToDisplayName(it) }

                // Calculate the site.base-url key
                derive("app.vcs-url", "app.site.base-url") {
                    // Only GitHub repository URLs get a default site. The releases/latest/download
                    // path is where the latest release assets are served.
                    val urlPath = it.removePrefix("https://")
                    if (!urlPath.startsWith("github.com/")) {
                        null
                    } else {
                        "https://" + urlPath.removeSuffix(".git").removeSuffix("/") + "/releases/latest/download"
                    }
                }
                derive("app.site.base-url", "app.site.copy-to") {
                    UserError.verify(it.isNotBlank(),
                            "app.site.base-url cannot be missing. If you want to disable updates, set app.updates = NONE")
                    // GitHub release downloads and S3 buckets get a matching upload destination.
                    val parsed = UserInput.url(it.removeSuffix("/") + "/")
                    // The trailing slash is added before the check, so a base URL that ends
                    // exactly at /download still matches "/releases/latest/download/".
                    if (parsed.host == "github.com" && parsed.path.contains("/releases/latest/download/")) {
                        // Upload to github:owner/repo.
                        "github:" + parsed.path.drop(1).split("/").subList(0, 2).joinToString("/")
                    } else if (parsed.host.endsWith(".s3.amazonaws.com")) {
                        ("s3:" + parsed.host.removeSuffix(".s3.amazonaws.com") + parsed.path).removeSuffix("/")
                    } else {
                        // Other hosts get no default upload destination.
                        null
                    }
                }

                // Calculate site.host.
                try {
                    // Without either key, derivation hits an unresolved value, which is reported
                    // as a user error.
                    derive("app.site.base-url", "app.site.host") {
                        UserInput.url(it).host
                    }
                } catch (e: ConfigException.NotResolved) {
                    throw UserError("You must specify either the app.site.base-url or app.site.host keys to point " +
                            "to the site where the download repository will be hosted.")
                }

                // A site given only by its host is served from its root over HTTP.
                derive("app.site.host", "app.site.base-url", HttpPrefixer)

                // Calculate rdns-name
                derive("app.site.base-url", "app.rdns-name") {
                    // For example, the host downloads.example.com with fsname "app" gives
                    // "com.example.downloads.app".
                    UserInput.url(it).host.split('.').reversed().joinToString(".") + "." + fsName
                }

                // Properties of the site URL that the MSIX keys depend on.
                val baseUrl = UserInput.url(partial.getString("app.site.base-url"))
                val isHttps = baseUrl.scheme == "https"
                val isLocalHost = baseUrl.host in arrayOf("localhost", "127.0.0.1")

                // Calculate MSIX packaging fields
                calculateWindowsVersionQuad()
                derive("app.windows.manifests.msix.reinstall-if-required",
                        "app.windows.manifests.msix.use-update-escape-hatch") {
                    // The warning is given whenever reinstall is requested over plain HTTP, except
                    // for local testing hosts. The escape hatch itself is enabled only over HTTPS.
                    if (it.toBoolean() && !isHttps && !isLocalHost)
                        PrintUtils.warnOnce(MimeTypedString.markdown("Your app." +
                                "site.base-url uses HTTP, you won't be able to use the update escape hatch. " +
                                "For further info see https://docs.example/redir/escape-hatch"))
                    if (it.toBoolean() && isHttps) it else null
                }
                derive("app.windows.manifests.msix.reinstall-if-required",
                        "app.windows.manifests.msix.update-escape-hatch.exe") {
                    if (it.toBoolean() && isHttps) "ms-appx:///updatecheck.exe?CONVEYOR_INTERNAL_UPDATE_MODE=3" else null
                }
                derive("app.windows.manifests.msix.reinstall-if-required",
                        "app.windows.manifests.msix.update-escape-hatch.run-if") {
                    if (it.toBoolean()) {
                        if (isHttps) {
                            // Levels below 11 keep the older trigger value.
                            if (compatibilityLevel < 11) "package-family-changed" else "reinstall-required"
                        } else null
                    } else {
                        null
                    }
                }

                // Signing identity names default to ones derived from the display name.
                derive("app.display-name", "app.mac.certificate") {
                    "self signed by " + convertToX500CN(it)
                }
                derive("app.display-name", "app.windows.store.publisher") {
                    convertToX500CN(it).toString()
                }
            }
        } catch (e: ConfigException.NotResolved) {
            // The whole stack is logged only at debug. The user sees a short list of hints.
            Logger.debug(e) { "Error whilst calculating config defaults." }
            val reasons = mutableListOf(
                "Make sure you've filled out the mandatory fields.",
                "Check that your inputs list doesn't indirectly depend on a value being calculated from it.",
                "Try setting auto-calculated values like app.fsname or app.version explicitly."
            )
            // Put the unresolved substitution first, if the message names one.
            e.message?.indexOf("substitution not resolved: ")?.let { pos ->
                if (pos >= 0) {
                    // The text is cut from the marker onwards and its first letter capitalised, so
                    // it reads as a sentence in the bullet list.
                    val extracted = e.message!!.substring(pos).let {
                        if (it.isNotEmpty() && it[0].isLowerCase())
                            it[0].titlecase(Locale.getDefault()) + it.substring(1)
                        else
                            it
                    }.replace("ConfigReference(", "")

                    // Drop the closing parenthesis of the ConfigReference(...) wrapper.
                    val cleaned = extracted.removeSuffix(")")

                    // The concrete unresolved key is most useful, so it goes first.
                    reasons.add(0, cleaned)
                }
            }

            throw UserError("Default values can't be resolved.\n" + bulletedList(reasons))
        } catch (e: Exception) {
            // Other failures are rethrown unchanged after logging.
            Logger.debug { "Error whilst calculating config defaults." }
            throw e
        }

        Logger.debug { "Computed additional config values:\n" + ConfigUtilities.renderToFlatProperties(extras) }
        // Computed extras rank below everything already in stage, including the legacy defaults.
        stage = stage.withFallback(extras)

        // Resolve the substitutions in the values.
        stage = stage.resolve()

        //  1. The version is always stored as a string, keeping its origin.
        stage = stage.withValue("app.version", ConfigValueFactory.fromAnyRef(stage.getString("app.version")).withOrigin(stage.getValue("app.version").origin()))

        //  2. From compatibility level 10, apps with a VCS URL always show the Conveyor badge.
        if (compatibilityLevel >= 10 && stage.hasPath("app.vcs-url")) {
            // The warning is only shown when the badge was off or unset. The value is then forced
            // on either way.
            if (!stage.hasPath("app.site.show-conveyor-badge") || !stage.getBoolean("app.site.show-conveyor-badge"))
                PrintUtils.warnOnce("Open source projects are required to advertise Conveyor; re-enabling the Conveyor badge in the download site.")
            stage = stage.withValue("app.site.show-conveyor-badge", ConfigValueFactory.fromAnyRef(true))
        }

        return stage
    }

    /** Computes the default app.machines key from the machines that have inputs. */
    private fun ConfigBuilder.calculateMachinesKey() {
        // Supported machines that have at least one input in the given section.
        fun fromSection(config: Config): SortedSet<Machine> {
            // Inputs are looked up per machine. A machine counts only if it has at least one
            // input.
            return Conveyor.supportedMachines.filter { !inputsFor(config, it, origin).isNullOrEmpty() }.toSortedSet()
        }

        var machines: SortedSet<Machine> = TreeSet()

        // app.jvm is checked first.
        if (partial.hasPath("app.jvm")) {
            machines = fromSection(partial.getConfig("app.jvm"))
        }

        // Fall back to the app section.
        if (machines.isEmpty())
            // If app.jvm gives no machines, or is absent, the app section decides.
            machines = fromSection(partial.getConfig("app"))

        if (partial.hasPath("msvc")) {
            for (machine in arrayOf(Machine.WINDOWS_AMD64, Machine.WINDOWS_AARCH64)) {
                val msvcInputs = inputsFor(partial.getConfig("msvc"), machine, origin)
                val appInputs = inputsFor(partial.getConfig("app"), machine, origin)
                // When msvc inputs equal the app inputs the msvc section adds nothing, so that
                // Windows machine is dropped.
                if (msvcInputs == appInputs) {
                    // The msvc section adds nothing for this machine.
                    machines.remove(machine)
                }
            }
        }

        // Once any OS has its own inputs key, an OS without one is left out; with none, the
        // machines found from the shared inputs stay.
        val perOSInputs = arrayOf("mac", "windows", "linux").any { partial.hasPath("app.$it.inputs") }

        // Without app.mac.inputs there's no Mac app.
        if (perOSInputs && !partial.hasPath("app.mac.inputs")) {
            machines.removeIf { it.os == OperatingSystems.macOS }
        }

        // Without app.windows.inputs there's no Windows app.
        if (perOSInputs && !partial.hasPath("app.windows.inputs")) {
            machines.removeIf { it.os == OperatingSystems.Windows }
        }

        // Without app.linux.inputs there's no Linux app.
        if (perOSInputs && !partial.hasPath("app.linux.inputs")) {
            machines.removeIf { it.os == OperatingSystems.Linux }
        }

        // Remove any machines that Conveyor can't handle.
        machines.removeIf { it !in Conveyor.supportedMachines }

        // Windows and Linux ARM machines aren't included by default.
        machines.removeIf { it == Machine.WINDOWS_AARCH64 || it == Machine.LINUX_AARCH64 }

        // Update the config.
        put("app.machines", machines.map { it.toString() })
    }

    /**
     * Windows version quads need exactly four numeric parts. The revision fills the fourth slot if
     * it is free.
     */
    private fun ConfigBuilder.calculateWindowsVersionQuad() {
        derive("app.version", "app.windows.manifests.version-quad") { version ->
            val normalDigits = version.takeWhile { c ->
                c.isDigit() || c == '.'
            }

            // Do we have room for a revision number? Only if we have no more than 3 components in our version.
            val parts = normalDigits.split('.').toMutableList()
            // app.revision must resolve to an integer here, otherwise the config read throws. Zero
            // or less adds no revision.
            val rev = partial.getInt("app.revision")
            if (rev > 0) {
                // Only exactly four parts triggers the warning. Five or more parts would be passed
                // through unpadded.
                if (parts.size == 4)
                    PrintUtils.printWarning("Your version number already contains 4 components, leaving no space in the " +
                            "Windows version quad for the revision number.")
                else
                    parts.add(rev.toString())
            }

            // Pad out with zeros
            while (parts.size < 4)
                parts.add("0")
            parts.joinToString(".")
        }
    }
}
