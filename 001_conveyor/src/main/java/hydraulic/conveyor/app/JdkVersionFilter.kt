/*
 * True for blank strings or strings containing either of two distro substrings.
 */
package hydraulic.conveyor.app

@Suppress("ClassName")
internal object JdkVersionFilter : (String) -> Boolean {
	override fun invoke(it: String) = it.isBlank() || it.contains("graalvm") || it.contains("adoptopenjdk")
}
