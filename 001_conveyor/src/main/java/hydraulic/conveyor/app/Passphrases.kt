package hydraulic.conveyor.app

import com.github.javakeyring.Keyring
import com.github.javakeyring.PasswordAccessException
import hydraulic.cryptography.RootEntropy
import java.nio.file.Path

/** Asks for a passphrase without echoing it. Null when the user just presses Enter, or when there is no console to ask on. */
fun askPassphrase(prompt: String): String? =
    System.console()?.readPassword(prompt)?.concatToString()?.ifEmpty { null }

/** The root key that `app.signing-key` [words] give, protected by [passphrase] (null for none). */
fun loadRootEntropy(words: String, passphrase: String?): RootEntropy = RootEntropy.parse(words, passphrase, "conveyor")

/** Whether [words] are the passphrase-protected form of a root key (27 words rather than 24). */
internal fun needsPassphrase(words: String) = words.trim().split(Regex("\\s+")).size == 27

/** The keyring service the root keys are kept under, one entry per defaults file (the account is its path). */
private const val KEYRING_SERVICE = "Conveyor root key"

/** The root key kept in [keyring] for the defaults file at [defaultsPath], or null when it holds none. */
fun getRootEntropy(keyring: Keyring, defaultsPath: Path): RootEntropy? {
    // Any PasswordAccessException, not only a missing entry, is taken to mean that no key is kept.
    val words = try {
        keyring.getPassword(KEYRING_SERVICE, defaultsPath.toString())
    } catch (e: PasswordAccessException) {
        return null
    }
    // setRootEntropy stores the words without a passphrase, so they are read back with null.
    return loadRootEntropy(words, null)
}

/** Keeps [e] in [keyring] for the defaults file at [defaultsPath], as its words without a passphrase: the keyring guards it. */
fun setRootEntropy(keyring: Keyring, defaultsPath: Path, e: RootEntropy) =
    keyring.setPassword(KEYRING_SERVICE, defaultsPath.toString(), e.toWords(null, "conveyor"))
