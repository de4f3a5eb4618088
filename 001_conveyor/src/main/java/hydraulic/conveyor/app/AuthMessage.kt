/*
 * Returns two lines, labelling the first-time message and the every-time message.
 */
package hydraulic.conveyor.app

@Suppress("FunctionName")
internal class AuthMessage(
	private val first: String,
	private val every: String
) : () -> String {
	override fun invoke() = "First time message: $first\nEvery time message: $every"
}
