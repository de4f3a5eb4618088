package hydraulic.conveyor.app

import hydraulic.cryptography.RootEntropy

/** Asks for a passphrase without echoing it. Null when the user just presses Enter, or when there is no console to ask on. */
fun askPassphrase(prompt: String): String? =
    System.console()?.readPassword(prompt)?.concatToString()?.ifEmpty { null }

/** The root key that `app.signing-key` [words] give, protected by [passphrase] (null for none). */
fun loadRootEntropy(words: String, passphrase: String?): RootEntropy = RootEntropy.parse(words, passphrase, "conveyor")

/** Whether [words] are the passphrase-protected form of a root key (27 words rather than 24). */
internal fun needsPassphrase(words: String) = words.trim().split(Regex("\\s+")).size == 27
