/*
 * Prints the JDK version and distro matrix. On fancy terminals it builds a grid of marks, with one
 * row per sorted version and one column per distro, and passes it to conveyor.fancyTable with a
 * hint about getting plain output. Other terminals get toString, which formats one line per
 * version through JdkTableVersionLine.
 */
package hydraulic.conveyor.app

import com.github.ajalt.mordant.terminal.Terminal

import hydraulic.app.printables.PrettyPrintable
import hydraulic.app.printables.fancy
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.utils.os.CurrentOperatingSystem

import java.io.PrintStream

@Suppress("FunctionName")
internal class JdkTable(
	private val sortedVersions: List<String>,
	private val conveyor: Conveyor,
	private val allDistros: List<String>,
	private val versionsToDistros: Map<String, List<String>>
) : PrettyPrintable {
	override fun print(terminal: Terminal, stream: PrintStream) {
		if (terminal.fancy) {
			// Every sorted version must be a key of versionsToDistros or !! throws. Windows gets
			// one glyph and other systems another; distros a version lacks get a space.
			val data = sortedVersions.map { v ->
				allDistros.map { distro -> if (distro in versionsToDistros[v]!!) if (CurrentOperatingSystem.isRunningOnWindows()) "\u2713" else "\uD83D\uDE0A\uFE0F" else " " }
			}
			conveyor.fancyTable(allDistros, sortedVersions, data, stream)
			stream.println()
			stream.print("Rendered table form. If you'd like plain text, run conveyor jdk-table | " + if (CurrentOperatingSystem.isRunningOnWindows()) "echo" else "cat")
		} else {
			stream.print(this.toString())
		}
	}

	override fun toString(): String {
		return sortedVersions.joinToLines(map = JdkTableVersionLine(versionsToDistros))
	}
}
