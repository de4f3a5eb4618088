package hydraulic.conveyor.app

import com.github.ajalt.mordant.table.table
import com.github.ajalt.mordant.terminal.Terminal
import com.github.javakeyring.Keyring
import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigOrigin
import com.typesafe.config.parser.ConfigDocumentFactory
import dev.hydraulic.types.machines.Machine
import hydraulic.app.Application
import hydraulic.app.printables.PrintUtils
import hydraulic.config.VersionedConfigFileLoader
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.AppConfigAssembler
import hydraulic.conveyor.config.views.NewKeyCheck
import hydraulic.cryptography.DelimitedBase64
import hydraulic.cryptography.RootEntropy
import hydraulic.diskcache.DiskCache
import hydraulic.factory.config.ConfiguredBuildSystemApplication
import hydraulic.utils.error.UserError
import java.io.PrintStream
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.jar.JarFile
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import picocli.CommandLine

/**
 * The `conveyor` command: how the build file (`conveyor.conf`) is loaded, the built-in tasks ([ConveyorBuildContext])
 * and the commands. [ConveyorApplication] is the start-up class.
 */
@Application.Generate(
    cliName = "conveyor",
    vendor = "Hydraulic",
    description = ["Packages desktop apps for Windows, macOS and Linux."]
)
@CommandLine.Command(subcommands = [AdaptCommand::class, KeysCommand::class])
abstract class Conveyor : ConfiguredBuildSystemApplication<AppConfig>() {
    /** Asks for the root signing key's passphrase, when its words are the passphrase-protected form. */
    private val getPassphrase: () -> String? = {
        config.outerConfig.getString("app.signing-key").takeIf(::needsPassphrase)?.let { askPassphrase("Passphrase for your root key: ") }
    }

    override val defaultBuildFileName: String get() = "conveyor.conf"

    /** The system keyring the root key may be kept in (macOS only), or null. */
    val keyring: Keyring? by lazy(KeyringProvider)

    override val buildContext: ConveyorBuildContext by lazy {
        ConveyorBuildContext(DiskCache(pathToCache.resolve("tasks")), buildFilePathOrDefault.toAbsolutePath().normalize().parent,
            { config }, ::getInvokableTasks)
    }

    /** The root key's words stay out of the logged config. */
    override val keysToRedact = setOf("app.signing-key")

    /** One converter per compatibility level, 1 to [COMPATIBILITY_LEVEL]. */
    override val configViewConverters: List<(Config, ConfigOrigin) -> AppConfig> =
        (1..COMPATIBILITY_LEVEL).map { AppConfigFactory(getPassphrase, it) { keyring?.let { k -> getRootEntropy(k, defaultsPath) } } }

    /** The build file states its compatibility level; the defaults and derived keys are filled in by [AppConfigAssembler]. */
    override fun VersionedConfigFileLoader<AppConfig>.customizeConfigLoader() {
        schemaVersionKey = "conveyor.compatibility-level"
        defaults = ConfigFactory.parseResources(Conveyor::class.java, "defaults.conf")
        assembler = ::AppConfigAssembler
        newKeys = NewKeyCheck
    }

    /** The root key that `app.signing-key` [words] give, asking for the passphrase if they need one. */
    fun loadRootEntropyFromWords(words: String): RootEntropy =
        loadRootEntropy(words, if (needsPassphrase(words)) askPassphrase("Passphrase for your root key: ") else null)

    /**
     * Makes a new root key and writes its words to the defaults file as `app.signing-key`, protected by a passphrase
     * unless [noPassphrase]. Then writes to [output] (default: the current directory) requests for the Mac and
     * Windows code signing certificates, for the keys derived from it: `apple.csr`, and `windows.csr` for [subject].
     */
    fun generateKeys(subject: String?, output: Path?, noPassphrase: Boolean) {
        val doc = if (defaultsPath.exists()) ConfigDocumentFactory.parseFile(defaultsPath.toFile()) else ConfigDocumentFactory.parseString("")
        UserError.verify(!doc.hasPath("app.signing-key"), "Your defaults file $defaultsPath already has an app.signing-key. Remove it first if you really want a new root key.")
        val windowsSubject = UserError.catch("The subject '$subject' is not an X.500 name such as CN=Example", IllegalArgumentException::class) { X500Name(subject ?: "CN=NotSpecified") }
        val passphrase = if (noPassphrase) null else askPassphrase("Enter a passphrase to protect your root key, or press enter for none: ")
        if (passphrase != null)
            UserError.verify(passphrase == askPassphrase("Enter the passphrase again: "), "The two passphrases didn't match.")

        val entropy = RootEntropy.generate()
        defaultsPath.parent.createDirectories()
        defaultsPath.writeText(doc.withValueText("app.signing-key", "\"" + entropy.toWords(passphrase, "conveyor") + "\"").render())
        PrintUtils.printInfo("A new root key is in $defaultsPath as app.signing-key. Back it up: all your signing keys are derived from it.")

        val dir = (output ?: Path.of("")).createDirectories()
        for ((file, type, name) in listOf(Triple("apple.csr", CodeSigningKey.Type.MAC, X500Name("CN=NotSpecified")), Triple("windows.csr", CodeSigningKey.Type.WINDOWS, windowsSubject))) {
            val keyPair = CodeSigningKey.deriveKeyPair(entropy, type)
            val request = JcaPKCS10CertificationRequestBuilder(name, keyPair.public).build(JcaContentSignerBuilder("SHA256withRSA").build(keyPair.private))
            dir.resolve(file).writeText(DelimitedBase64("CERTIFICATE REQUEST", request.encoded).toASCII())
        }
        PrintUtils.printInfo("Certificate signing requests for your code signing keys: ${dir.resolve("apple.csr")} (Mac) and ${dir.resolve("windows.csr")} (Windows).")
    }

    /** Draws [data] as a table with a header row of [columnTitles] and [rowTitles] down the left. */
    fun fancyTable(columnTitles: List<String>, rowTitles: List<String>, data: List<List<String>>, stream: PrintStream) {
        stream.println(Terminal().render(table(FancyTable(columnTitles, rowTitles, data))))
    }

    @CommandLine.Command(name = "jdk-table", description = ["Lists the JDK versions and distributions a build file can include from $JDK_STDLIB."])
    fun jdkTable() {
        val versionsToDistros = listResources(JDK_STDLIB).filterNot(JdkVersionFilter).mapNotNull(JdkDistroSplitter(JDK_STDLIB))
            .groupBy({ it.first }, { it.second })
        val sortedVersions = versionsToDistros.keys.sortedByDescending { Runtime.Version.parse(it) }
        val allDistros = versionsToDistros.values.flatten().distinct().sorted()
        JdkTable(sortedVersions, this, allDistros, versionsToDistros).print(Terminal(), System.out)
    }

    /** The files under the resource [folder], as paths starting with it, from a directory or from this program's jar. */
    private fun listResources(folder: String): List<String> {
        val uri = Conveyor::class.java.getResource("/$folder")!!.toURI()
        if (uri.scheme == "jar") {
            return JarFile(Path.of(URI(uri.schemeSpecificPart.substringBefore("!/"))).toFile()).use { jar ->
                jar.stream().map { it.name }.filter { it.startsWith("$folder/") && !it.endsWith("/") }.toList()
            }
        }
        val root = Path.of(uri)
        return Files.walk(root).use { files -> files.filter(Files::isRegularFile).map { "$folder/" + root.relativize(it).joinToString("/") }.toList() }
    }

    companion object {
        /** The resource folder of the JDK definitions, `<version>/<distro>.conf`, that a build file can include. */
        const val JDK_STDLIB = "stdlib/jdk"

        /** The newest compatibility level: the newest one whose defaults [AppConfigAssembler] knows. */
        const val COMPATIBILITY_LEVEL = 12

        /** The machines Conveyor can package for. */
        val supportedMachines: Set<Machine> = sortedSetOf(
            Machine.MAC_AMD64, Machine.MAC_AARCH64,
            Machine.WINDOWS_AMD64, Machine.WINDOWS_AARCH64,
            Machine.LINUX_AMD64, Machine.LINUX_AARCH64,
        )
    }
}
