/*
 * Pads the version to 16 columns, then adds its distros sorted and joined by spaces.
 */
package hydraulic.conveyor.app

@Suppress("FunctionName")
internal class JdkTableVersionLine(private val versionsToDistros : Map<String, List<String>>) : (String) -> String {
	override fun invoke(version: String) = version.padEnd(16) + versionsToDistros[version]!!.sorted().joinToString(" ")
}
