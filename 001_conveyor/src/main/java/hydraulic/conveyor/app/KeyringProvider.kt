/*
 * Returns a keyring only on macOS and null elsewhere. An unsupported backend is logged and also
 * gives null.
 */
package hydraulic.conveyor.app

import com.github.javakeyring.BackendNotSupportedException
import com.github.javakeyring.Keyring

import hydraulic.utils.os.CurrentOperatingSystem

import org.tinylog.kotlin.Logger

@Suppress("ClassName")
internal object KeyringProvider : () -> Keyring? {
	override fun invoke() =
		try {
			if (CurrentOperatingSystem.isRunningOnMac()) Keyring.create() else null
		} catch (e: BackendNotSupportedException) {
			null.also { Logger.error(e) }
		}
}
