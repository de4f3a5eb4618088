/*
 * A no-argument function that returns the same build start text.
 */
package hydraulic.conveyor.app

@Suppress("ClassName")
internal object ServeStartingBuild : () -> String {
	override fun invoke() = "Starting build"
}
