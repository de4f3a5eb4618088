/*
 * A no-argument function that returns the fixed auth cache miss message.
 */
package hydraulic.conveyor.app

@Suppress("ClassName")
internal object AuthCacheMissMessage : () -> String {
	override fun invoke() = "Auth cache miss."
}
