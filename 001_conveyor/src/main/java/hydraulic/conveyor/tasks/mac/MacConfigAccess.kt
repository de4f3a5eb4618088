package hydraulic.conveyor.tasks.mac

import hydraulic.config.read
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.MacKeys

/** The Mac settings the app bundle is laid out with, from the `app` and `app.mac` sections of the config. */
class MacConfigAccess(private val appConfig: AppConfig, private val keys: MacKeys) {
    private val config = appConfig.outerConfig

    /** `app.mac.sign` is on. */
    val signingRequested: Boolean get() = appConfig.mac?.sign != null

    /** Signing is on and there is a Developer ID key to sign with. */
    val signingAvailable: Boolean get() = signingRequested && keys.codeSigningKey != null

    /**
     * These are getters, not stored values, so every read goes back to the config.
     */
    val displayName: String get() = appConfig.displayName
    val rdnsName: String get() = appConfig.rdnsName
    /**
     * The display name plus `.app`, spaces kept: "Hello" gives "Hello.app".
     */
    val appFolderName: String get() = "$displayName.app"

    /** `app.mac.updates`, else the app's update mode. */
    val updateMode: AppConfig.UpdatesMode get() = config.read<AppConfig.UpdatesMode>("app.mac.updates") ?: appConfig.updates

    /** Frameworks (by folder name) whose top-level symlinks are kept: `app.mac.skip-framework-symlink-removal`. */
    val skipFrameworkSymlinkRemoval: Collection<String> get() = config.read<List<String>>("app.mac.skip-framework-symlink-removal").orEmpty()

    /** Whether the binaries' lowest macOS versions are checked against `LSMinimumSystemVersion`: `app.mac.check-binary-versions`. */
    val checkBinaryVersions: Boolean get() = config.read<Boolean>("app.mac.check-binary-versions") ?: true

    /** Whether GUI executables are made to load libconveyor, which starts Sparkle: `app.mac.inject-sparkle-loader`. */
    val injectSparkleLoader: Boolean get() = config.read<Boolean>("app.mac.inject-sparkle-loader") ?: true

    /**
     * For logs. It lists every setting here except signingAvailable and reads the config again for
     * each one.
     */
    override fun toString() = """
        App folder: $appFolderName
        Display name: $displayName
        Bundle ID: $rdnsName
        Update mode: $updateMode
        Signing requested: $signingRequested
        Check binary versions: $checkBinaryVersions
        Inject Sparkle loader: $injectSparkleLoader
        Keep framework symlinks: ${skipFrameworkSymlinkRemoval.joinToString()}
    """.trimIndent()
}
