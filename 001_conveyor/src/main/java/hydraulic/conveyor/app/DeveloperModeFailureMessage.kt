/*
 * Formats the symlink failure text, which shows null if the Result succeeded.
 */
package hydraulic.conveyor.app

@Suppress("FunctionName")
internal class DeveloperModeFailureMessage(private val result: Result<*>) : () -> String {
	override fun invoke() = "Couldn't create test symlink (${result.exceptionOrNull()})"
}
