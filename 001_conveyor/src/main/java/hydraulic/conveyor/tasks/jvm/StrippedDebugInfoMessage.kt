/*
 * Builds the log text for a zip entry whose debug info was stripped, naming only the JAR's file
 * name, not its full path.
 */
package hydraulic.conveyor.tasks.jvm

import java.nio.file.Path

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry

internal class StrippedDebugInfoMessage(private val entry: ZipArchiveEntry, private val jarPath: Path) : () -> String {
    override fun invoke(): String =
        "Stripped debug info from ${entry.name} in ${jarPath.fileName}"
}
