/*
 * Returns the launch message naming the given executable path.
 */
package hydraulic.conveyor.app

@Suppress("FunctionName")
internal class StartingAppMessage(private val exePath: String) : () -> String {
	override fun invoke() = "Starting app $exePath"
}
