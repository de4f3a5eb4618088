/*
 * Implements the `keys` subcommand group: generating keys, re-encrypting the root key words under
 * a new passphrase, exporting the derived per-platform keys to files other tools can read, and
 * moving the root key into the system keyring. Every subcommand reads shared state from the
 * `parent` Conveyor command, including the defaults file path, keyring, config and build context,
 * so picocli must inject it before any method runs. The two commands that edit the defaults file
 * first read it with Typesafe Config to check the `app.signing-key` value. They then re-parse it
 * as a ConfigDocument, so that writing it back replaces only that one value.
 */
package hydraulic.conveyor.app

import com.typesafe.config.Config
import com.typesafe.config.ConfigFactory
import com.typesafe.config.ConfigParseOptions
import com.typesafe.config.parser.ConfigDocumentFactory
import dev.hydraulic.types.machines.OperatingSystems
import dev.hydraulic.types.mimetyped.MimeTypedString
import hydraulic.app.printables.PrintUtils
import hydraulic.config.ExecIncluder
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.linux.LinuxKeys
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.win.signing.WindowsKeys
import hydraulic.cryptography.CryptographicFiles
import hydraulic.cryptography.CurvePoints
import hydraulic.cryptography.DelimitedBase64
import hydraulic.cryptography.PGPClearSigner
import hydraulic.cryptography.sha512
import hydraulic.shell.Shell
import hydraulic.types.printables.Notice
import hydraulic.utils.error.UserError
import java.nio.file.Path
import java.security.KeyPair
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.security.interfaces.EdECPrivateKey
import java.security.interfaces.EdECPublicKey
import javax.swing.JOptionPane
import kotlin.io.path.exists
import kotlin.io.path.writeText
import org.tinylog.Level
import picocli.CommandLine

@CommandLine.Command(name = "keys", description = ["Create and manage signing keys."])
class KeysCommand {
    /**
     * Picocli sets this before invoking a subcommand. Because it is `lateinit`, reading it earlier
     * throws instead of yielding null.
     */
    @CommandLine.ParentCommand
    lateinit var parent: Conveyor

    @CommandLine.Command(name = "generate", description = ["Generates root entropy and deterministically derived CSRs for Mac and Windows."])
    fun generate(
        @CommandLine.Option(names = ["--subject", "-s"], description = ["An X.500 name to use for the Windows code signing certificate signing request. Defaults to CN=NotSpecified, because CAs will generally ignore this field."], paramLabel = "NAME") subject: String?,
        @CommandLine.Option(names = ["-o", "--output"], description = ["The directory to place the generated keys in."], paramLabel = "DIR") output: Path?,
        @CommandLine.Option(names = ["--no-passphrase"], description = ["Don't prompt for a passphrase."]) noPassphrase: Boolean
    ) {
        // Null options are passed through unchanged, so any defaulting of the subject or output
        // directory happens inside `generateKeys`.
        parent.generateKeys(subject, output, noPassphrase)
    }

    /**
     * Includes are resolved through ExecIncluder, and a missing included file is reported through
     * `warnOnce` instead of aborting the parse.
     */
    private fun parseConfig(p: Path): Config {
        return ConfigFactory.parseFile(
            p.toFile(),
            ConfigParseOptions.defaults().setIncluder(ExecIncluder(ExecIncluder.Mode.IGNORE).handleMissingFiles { PrintUtils.warnOnce("Could not load file: ${it.message}") })
        )
    }

    @CommandLine.Command(name = "passphrase", description = ["Change the passphrase used to encrypt the root key."])
    fun changePassphrase(
        @CommandLine.Option(names = ["--file", "-f"], description = ["Path to the .conf holding your app.signing-key data."], paramLabel = "FILE") keyFilePath: Path? = null
    ) {
        // This warning is printed before the file is even checked, so it appears even when the
        // command later finds nothing to change.
        PrintUtils.printWarning("This command doesn't change any passphrases on HSMs or key store files, but they must all match.\n" +
                "You may need to change the password on your other key stores too.")

        val path = keyFilePath ?: parent.defaultsPath
        UserError.verify(path.exists(), "You don't have a user defaults file in " + path)

        val cfg = parseConfig(path)
        val key = "app.signing-key"
        UserError.verify(cfg.hasPath(key), "No $key setting is found in your user defaults file.")
        val value = cfg.getString(key)
        // The values "none" and "keyring" carry no encrypted words, so there is nothing to
        // re-encrypt. Any other string is treated as encoded root entropy.
        if (value == "none") {
            PrintUtils.printInfo("No signing key set up, so no need for a passphrase.")
            return
        } else if (value == "keyring") {
            PrintUtils.printInfo("Signing key is stored in your keyring, no need to set up a passphrase.")
            return
        }

        val oldPassphrase = askPassphrase("Enter current passphrase or press enter for none: ")
        // The stored words are decoded with the old passphrase before the new one is requested, so
        // the file is rewritten only after that load has returned.
        val rootEntropy = loadRootEntropy(value, oldPassphrase)

        val newPassphrase = askPassphrase("Enter the new passphrase or press enter for none: ")
        // A null new passphrase means none, so the confirmation prompt is skipped in that case.
        if (newPassphrase != null) {
            val secondTry = askPassphrase("Enter the new passphrase again: ")
            UserError.verify(newPassphrase == secondTry, "The two passphrases didn't match.")
        }

        // `withValueText` takes raw HOCON text, so the words are wrapped in quotes to form a
        // string literal. The rendered document keeps the rest of the file's text as it was.
        val doc = ConfigDocumentFactory.parseFile(path.toFile())
        val changed = doc.withValueText(
            key,
            "\"" + rootEntropy.toWords(newPassphrase, "conveyor") + "\""
        )
        // The file is overwritten in place, with no backup copy.
        path.writeText(changed.render())
        PrintUtils.printInfo("Passphrase changed.")
    }

    @CommandLine.Command(name = "export", description = ["Export all the derived private keys to formats importable by other tools."])
    fun export(
        @CommandLine.Option(names = ["-o", "--output-path"], description = ["The directory in which to place the files."], defaultValue = ".") outputPath: Path
    ) {
        // Confirmation is requested only when a keyring is present. The headless property is
        // cleared so AWT can show the Swing dialog, and answering No or closing the dialog both
        // cancel the export.
        if (parent.keyring != null) {
            System.setProperty("java.awt.headless", "false")
            val continueWithExport = JOptionPane.showConfirmDialog(
                null, "Exporting private keys will make them accessible by other programs.\nAre you sure you want to proceed?",
                "Exporting private keys", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE
            )

            if (continueWithExport != JOptionPane.YES_OPTION) {
                PrintUtils.printInfo("Export cancelled.")
                return
            }
        }

        // The shell starts at the working directory and then moves into `outputPath`, so
        // `outputFilePath` resolves every file name inside the requested directory.
        Shell.at(Path.of(".")).use { shell ->
            shell.cd(outputPath)
            // Read the passphrase before any keys are derived.
            parent.config.passphrase

            // A null result skips that platform entirely; it is not an error.
            val macSignKeys = parent.buildContext.objectForOperatingSystem(OperatingSystems.macOS, MacKeys::class)
            if (macSignKeys != null) {
                // Each output file is checked on its own, so an existing `apple.p12` is skipped
                // while `sparkle.key` may still be written.
                shell.outputFilePath("apple.p12")?.let {
                    val codeSigningKey = macSignKeys.codeSigningKey
                    if (codeSigningKey == null) {
                        println(Notice.Warning("No Mac signing keys found to export."))
                    } else {
                        exportApplePKCS12Key(codeSigningKey, it)
                    }
                }
                shell.outputFilePath("sparkle.key")?.let {
                    shell.exportSparkleKey(macSignKeys.sparkleSigningKey.keyPair, it)
                }
            }

            val winSignKeys = parent.buildContext.objectForOperatingSystem(OperatingSystems.Windows, WindowsKeys::class)
            // When `hasKeyQuickCheck` is true, `signingKey` is assumed to be non-null. The `!!` on
            // the next lines throws otherwise.
            if (winSignKeys != null && winSignKeys.hasKeyQuickCheck) {
                shell.outputFilePath("windows.key")?.let { path ->
                    shell.exportPemKey("Windows", winSignKeys.signingKey!!.keyPair, path)
                }

                // The Windows config is assumed to exist whenever Windows keys do. For a
                // self-signed setup, the first certificate of the key's chain is also exported.
                val windowsConfig = parent.config.windows!!
                if (windowsConfig.isSelfSigned) {
                    shell.outputFilePath("windows.crt")?.let { path ->
                        shell.exportPemCertificate("Windows", winSignKeys.signingKey!!.certificates[0], path)
                    }
                }
            }

            val linuxSignKeys = parent.buildContext.objectForOperatingSystem(OperatingSystems.Linux, LinuxKeys::class)
            if (linuxSignKeys != null) {
                shell.outputFilePath("gpg.key")?.let { path ->
                    shell.exportGPGKey(linuxSignKeys.signer, path)
                }
            }
        }
    }

    @CommandLine.Command(name = "migrate-to-keyring", description = ["Migrate root key into system keyring when available."])
    fun migrateToKeyring(
        @CommandLine.Option(names = ["--update-defaults-file"], description = ["Whether to update the defaults file in place."], defaultValue = "true", arity = "0..1", fallbackValue = "true") updateDefaults: Boolean,
        @CommandLine.Option(names = ["--overwrite"], description = ["Whether to overwrite a root entropy already present at the keyring."], defaultValue = "false") overwrite: Boolean,
    ) {
        // The verify guarantees the `!!` on the next line cannot throw.
        UserError.verify(parent.keyring != null, "No usable keyring has been found in your system.")
        val keyring = parent.keyring!!

        val defaultsPath = parent.defaultsPath
        UserError.verify(defaultsPath.exists(), "You don't have a user defaults file in " + defaultsPath)

        val cfg = parseConfig(defaultsPath)
        val key = "app.signing-key"
        UserError.verify(cfg.hasPath(key), "No $key setting is found in your user defaults file.")
        val value = cfg.getString(key)
        if (value == "keyring") {
            PrintUtils.printInfo("Your root key is already stored in the keyring, nothing to do.")
            return
        }

        // An existing keyring entry, looked up under the defaults path, blocks the migration
        // unless `--overwrite` is given.
        if (!overwrite && getRootEntropy(keyring, defaultsPath) != null) {
            PrintUtils.printWarning("A root key is already stored in your keyring. If you want to overwrite it, use --overwrite.")
            return
        }

        // At this point the value is neither "keyring" nor absent, so it is decoded as the word
        // form of the root entropy.
        val rootEntropy = parent.loadRootEntropyFromWords(value)
        setRootEntropy(keyring, defaultsPath, rootEntropy)
        PrintUtils.printInfo("Your default root key has been successfully stored in the keyring.")

        // With arity 0..1 and a fallback of true, a bare `--update-defaults-file` means true;
        // passing `false` explicitly leaves the file untouched.
        if (updateDefaults) {
            val doc = ConfigDocumentFactory.parseFile(defaultsPath.toFile())
            val changed = doc.withValueText(key, "keyring")
            defaultsPath.writeText(changed.render())

            println(MimeTypedString.markdown("Your defaults file at `${defaultsPath}` has been updated to load the root key from the keyring."))
        } else {
            println(MimeTypedString.markdown("To use the value stored in the keyring, set key `${key} = keyring` in your defaults file at `${defaultsPath}`."))
        }
    }

    // Returns the file path to output the specified exported key name to.
    // Returns null when the file already exists.
    private fun Shell.outputFilePath(filename: String): Path? {
        // Kotlin's Path `/` operator resolves the name against the shell's current directory.
        val path = dir() / filename
        if (path.exists()) {
            PrintUtils.printWarning("Skipping $path because it already exists.")
            return null
        }
        return path
    }

    private fun exportApplePKCS12Key(key: X509SigningKey, out: Path) {
        // The entry pairs the private key with its whole certificate chain, in the order the
        // signing key holds it.
        val privateKeyEntry = KeyStore.PrivateKeyEntry(key.keyPair.private, key.certificates.toTypedArray())
        // The PKCS12 password is the fixed string "conveyor", and the message below prints it so
        // the user can import the file.
        CryptographicFiles.saveToPKCS12(out, "conveyor", true, privateKeyEntry)
        PrintUtils.printInfo("Apple private key exported to PKCS12 file with password 'conveyor': $out")
    }

    private fun Shell.exportGPGKey(signer: PGPClearSigner, out: Path) {
        // Logging is switched off only inside a subshell around the write of the private key
        // bytes.
        subshell {
            setLoggingLevel(Level.OFF)
            write(out, signer.privateKeyBytes)
        }
        PrintUtils.printInfo("Linux GPG key exported to: $out")
    }

    /**
     * > Signatures are made with the EdDSA algorithm. The key is a concatenation of a private key
     * > of 64 bytes and a public key of 32 bytes.
     */
    private fun Shell.exportSparkleKey(sparkleKey: KeyPair, out: Path) {
        val priv = sparkleKey.private as EdECPrivateKey
        // The raw EdDSA private key is a 32-byte seed; its SHA-512, with the secret scalar in the
        // first half clamped as Ed25519 clamps it, gives the 64-byte expanded form that the doc
        // comment above describes, so the exported file holds 64 + 32 = 96 bytes before Base64.
        val privateBytes = priv.bytes.get().sha512()
        // Clearing the low three bits makes the scalar a multiple of 8; for example, 0xFF becomes
        // 0xF8.
        privateBytes[0] = (privateBytes[0].toInt() and 248).toByte()
        // Kotlin evaluates `and` and `or` left to right, so this is (b and 63) or 64. That clears
        // the top bit and sets bit 6; for example, 0xFF becomes 0x7F and 0x00 becomes 0x40.
        privateBytes[31] = (privateBytes[31].toInt() and 63 or 64).toByte()
        // A wrong length throws IllegalStateException before anything is written.
        check(privateBytes.size == 64)
        val pub = sparkleKey.public as EdECPublicKey
        val publicBytes = CurvePoints.encodeRaw(pub)
        check(publicBytes.size == 32)

        subshell {
            setLoggingLevel(Level.OFF)
            // The 96 concatenated bytes encode to exactly 128 Base64 characters, because 96 / 3 ×
            // 4 = 128.
            write(out, base64(privateBytes + publicBytes))
        }
        PrintUtils.printInfo("Sparkle key exported to: $out")
    }

    private fun Shell.exportPemKey(type: String, key: KeyPair, out: Path) {
        subshell {
            setLoggingLevel(Level.OFF)
            // For standard JCA private keys `encoded` is PKCS#8, which matches the "PRIVATE KEY"
            // PEM label.
            val pem = DelimitedBase64("PRIVATE KEY", key.private.encoded)
            write(out, pem.toASCII())
        }
        PrintUtils.printInfo("$type keys exported to PEM: $out")
    }

    private fun Shell.exportPemCertificate(type: String, certificate: X509Certificate, out: Path) {
        // Unlike the key writers, this write runs in the current shell with its logging level
        // unchanged.
        val pem = DelimitedBase64("CERTIFICATE", certificate.encoded)
        write(out, pem.toASCII())
        PrintUtils.printInfo("$type certificate exported to PEM: $out")
    }
}
