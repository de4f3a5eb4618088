/*
 * Turns a config path below the stdlib prefix into a version and distro pair.
 */
package hydraulic.conveyor.app

@Suppress("FunctionName")
internal class JdkDistroSplitter(private val jdkStdLib : String) : (String) -> Pair<String, String>? {
	override fun invoke(it: String): Pair<String, String>? {
		// The path must have exactly two segments or check throws; "17.0.2/x.conf" gives 17.0.2
		// and x.
		val (version, distro) = it.removePrefix("$jdkStdLib/").split('/').also { check(it.size == 2) { "$it" } }
		// A version without a dot, such as 17, gives null.
		if ('.' !in version) return null
		return version to distro.removeSuffix(".conf")
	}
}
