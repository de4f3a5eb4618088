/*
 * A no-argument function that returns the fixed build start message.
 */
package hydraulic.conveyor.app

@Suppress("ClassName")
internal object RunStartingBuild : () -> String {
	override fun invoke() = "Starting build"
}
