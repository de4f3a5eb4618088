package hydraulic.conveyor.tasks.jvm

import java.nio.file.Files
import java.nio.file.Path

import kotlin.io.path.listDirectoryEntries
import kotlin.text.Charsets

/**
 * Lists cacheEntry/analysis, which must exist as a directory or listing throws. Each UTF-8 file
 * there becomes one heading plus bullets, in listing order.
 */
internal class DependencyReportText(private val cacheEntry: Path) : () -> String {
    override fun invoke(): String {
        return buildString {
            //  for each file in cacheEntry/analysis
            // dep files are named <module name>.txt
            // output a line like Dependencies on <module name>:
            // then output each line in the file as a bullet
            val analysisDir = cacheEntry.resolve("analysis")
            // Listing order isn't sorted, so section order can differ between runs.
            for (file in analysisDir.listDirectoryEntries()) {
                // A file named without ".txt" is kept whole as the module name.
                val moduleName = file.fileName.toString().removeSuffix(".txt")
                appendLine("Dependencies on $moduleName:")
                val deps = Files.readAllLines(file, Charsets.UTF_8)
                for (dep in deps) {
                    appendLine("• $dep")
                }
            }
        }
    }
}
