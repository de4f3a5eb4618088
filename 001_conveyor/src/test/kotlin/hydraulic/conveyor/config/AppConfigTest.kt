/*
 * Checks how AppConfig reads a build file. The load helper prefixes a compatibility level, writes
 * conveyor.conf into a temporary dir and loads it through loadAppConfig, as the command does. The
 * shared app block supplies inputs, a vcs url, a revision and JVM options with a Mac override.
 * Tests compare derived values, per-machine JVM options, error messages that name the bad key,
 * level gating, and Windows signing keys derived from a root key or read from a PKCS12 store.
 */
package hydraulic.conveyor.config

import com.typesafe.config.ConfigException
import dev.hydraulic.types.machines.Machine
import hydraulic.conveyor.app.Conveyor
import hydraulic.conveyor.loadAppConfig
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.JVMConfigWrapper
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.cryptography.RootEntropy
import hydraulic.utils.error.UserError
import java.security.KeyStore
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class AppConfigTest {
    @TempDir
    lateinit var dir: Path

    /** Loads a build file the way the `conveyor` command does, returning the view and the config it was made from. */
    private fun load(body: String, level: Int = Conveyor.COMPATIBILITY_LEVEL): AppConfig {
        // The level line is prepended, so a test can load the same body at an older compatibility
        // level; it defaults to the current one.
        val file = Files.writeString(dir.resolve("conveyor.conf"), "conveyor.compatibility-level = $level\n$body")
        return loadAppConfig(file, dir)
    }

    /**
     * Windows and linux.amd64 have inputs of their own, and linux.inputs is emptied, while Mac
     * gets none, which the machine list below depends on.
     */
    private val app = """
        app {
            inputs = [ "build/myapp-1.2.3.jar" ]
            windows.inputs = [ "win.zip" ]
            linux.amd64.inputs = [ "linux.tar.gz" ]
            linux.inputs = []
            vcs-url = "https://github.com/example/myapp.git"
            revision = 5
            jvm {
                gui = com.example.Main
                options = [ "-Xmx1g" ]
                mac.options = [ "-Dmac=1" ]
            }
        }
    """

    @Test
    fun `derived keys are filled in from the first input and the vcs url`() {
        val view = load(app)
        // With no fsname, version or display-name set, all three come from the first input's file
        // name: myapp-1.2.3 splits into myapp and 1.2.3, and the display name is Myapp.
        assertEquals("myapp", view.fsname)
        assertEquals("1.2.3", view.version)
        assertEquals("Myapp", view.displayName)
        // The GitHub vcs url yields the releases download base URL, a github copy-to target and a
        // com.github reverse DNS name.
        assertEquals(URI("https://github.com/example/myapp/releases/latest/download/"), view.site.baseURL)
        assertEquals("github:example/myapp", view.outerConfig.getString("app.site.copy-to"))
        assertEquals("com.github.myapp", view.rdnsName)
        // Mac has no inputs; ARM Windows and Linux are left out by default.
        assertEquals(listOf(Machine.LINUX_AMD64, Machine.WINDOWS_AMD64), view.machines.toList())
        // When no OS has inputs of its own, every default machine is targeted, listed in sorted
        // order.
        val shared = load("""app { inputs = [ "build/myapp-1.2.3.jar" ], site.base-url = "https://example.com/" }""")
        assertEquals(listOf(Machine.LINUX_AMD64, Machine.MAC_AARCH64, Machine.MAC_AMD64, Machine.WINDOWS_AMD64), shared.machines.toList(), "no OS has inputs of its own")
        assertTrue(view.targetingWindows)
        // The version quad is the three-part version followed by the revision: 1.2.3 and 5 give
        // 1.2.3.5.
        assertEquals("1.2.3.5", view.outerConfig.getString("app.windows.manifests.version-quad"))
        val windows = view.windows!!
        // With no Windows key or certificate configured, the key is derived and the certificate is
        // self-signed with the display name as CN.
        assertTrue(windows.isSelfSigned && windows.signingKey.derived)
        assertEquals("self signed by CN=Myapp", windows.certificate)
    }

    @Test
    fun `JVM launchers get the machine's options`() {
        // The wrapper appends -Dextra=1 to every launcher; the Mac machine also gets mac.options
        // and Windows gets only the shared options, compared as sets.
        val wrapper = JVMConfigWrapper(dir, Runtime.version(), listOf("-Dextra=1"), load(app).jvm)
        assertEquals("com.example.Main", wrapper.gui.mainClass)
        assertEquals(setOf("-Xmx1g", "-Dmac=1", "-Dextra=1"), wrapper.gui.getOptions(Machine.MAC_AARCH64))
        assertEquals(setOf("-Xmx1g", "-Dextra=1"), wrapper.gui.getOptions(Machine.WINDOWS_AMD64))
    }

    @Test
    fun `missing and bad values name the key`() {
        // Setting the key to null removes it, so loading reports it as missing and names it.
        val missing = assertFailsWith<ConfigException.Missing> { load("$app\napp.jvm.system-properties = null") }
        assertTrue("system-properties" in missing.message!!, missing.message)
        val bad = assertFailsWith<ConfigException.BadValue> { load("$app\napp.compression-level = extreme") }
        assertTrue("compression-level" in bad.message!!, bad.message)
        // An fsname with capitals is refused, and the message names both the key and the
        // kebab-case rule.
        val notKebab = assertFailsWith<ConfigException.BadValue> { load("$app\napp.fsname = MyApp") }
        assertTrue("fsname" in notKebab.message!! && "kebab-case" in notKebab.message!!, notKebab.message)
    }

    @Test
    fun `keys from a later compatibility level are refused`() {
        // At level 1, app.jvm.options is refused with the level it needs, 2.
        val jvmOptions = assertFailsWith<UserError> { load(app, level = 1) }
        assertEquals("Using the config key `app.jvm.options` requires you to set `conveyor.compatibility-level` to 2 or above.", jvmOptions.message)
        val optional = assertFailsWith<UserError> {
            // The optional flag on an input object needs level 9; the message names the indexed
            // path inside the list.
            load("""app.linux.amd64.glibc.inputs = [ { from = "x.tar.gz", optional = true } ]""", level = 8)
        }
        assertTrue("`app.linux.amd64.glibc.inputs.[0].optional` requires you to set `conveyor.compatibility-level` to 9" in optional.message!!)
    }

    @Test
    fun `Windows keys are derived from the root key or read from a key store`() {
        // A fixed 32-byte entropy is turned into words under a passphrase, so the derived keys are
        // the same on every run.
        val words = RootEntropy(ByteArray(32) { it.toByte() }).toWords("secret", "conveyor")
        val view = load("$app\napp.signing-key = \"$words\"")
        // With signing-key none, asking for the signing key throws NoSigningKeySupplied.
        assertFailsWith<AppConfig.NoSigningKeySupplied> { load("$app\napp.signing-key = none").signingKey }
        // A second view over the same config, given a supplier returning the passphrase, yields
        // the root entropy the Windows keys are derived from.
        val entropy = AppConfig(view.outerConfig, view.outerConfig.origin(), { "secret" }, view.target).signingKey
        fun key(view: AppConfig, passphrase: String? = null) =
            CodeSigningKey.loadFrom(view.windows!!, entropy, CodeSigningKey.Type.WINDOWS, passphrase) as X509SigningKey

        val derived = key(view)
        // Deriving twice gives the same certificate fingerprint, so the derivation is
        // deterministic.
        assertEquals(derived.certificatesFingerprint, key(view).certificatesFingerprint)
        assertEquals("CN=Myapp", derived.certificates.single().subjectX500Principal.name)

        val store = KeyStore.getInstance("PKCS12").apply { load(null) }
        // The derived key and its certificate are stored in a PKCS12 file, so loading through
        // app.windows.signing-key must give back the same certificates.
        store.setKeyEntry("windows", derived.keyPair.private, "pw".toCharArray(), derived.certificates.toTypedArray())
        Files.newOutputStream(dir.resolve("win.p12")).use { store.store(it, "pw".toCharArray()) }
        val stored = key(load("$app\napp.windows.signing-key = win.p12"), "pw")
        assertEquals(derived.certificatesFingerprint, stored.certificatesFingerprint)

        val cloud = load("$app\napp.windows.signing-key.ssl-esigner { username = u, password = p }")
        // For the ssl-esigner form, loading a key through CodeSigningKey.loadFrom fails with a
        // UserError.
        assertFailsWith<UserError> { key(cloud) }
    }
}
