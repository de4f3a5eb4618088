/*
 * Builds the log text for a zip entry that is being skipped because it looked like an ELF file but
 * turned out not to be one.
 */
package hydraulic.conveyor.tasks.jvm

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry

internal class IgnoredElfMessage(private val entry: ZipArchiveEntry) : () -> String {
    override fun invoke(): String =
        "Ignoring ${entry.name} because we thought " +
                "it looked like an ELF file, but it's actually not."
}
