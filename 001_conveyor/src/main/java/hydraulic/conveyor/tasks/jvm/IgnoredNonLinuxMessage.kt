/*
 * Builds the log text for a zip entry that is being skipped because the ELF detector reports a
 * Unix flavor other than Linux. The flavor is read only when the text is produced.
 */
package hydraulic.conveyor.tasks.jvm

import hydraulic.conveyor.osdetect.ElfDetector

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry

internal class IgnoredNonLinuxMessage(private val entry: ZipArchiveEntry, private val elf: ElfDetector) : () -> String {
    override fun invoke(): String =
        "Ignoring ${entry.name} because it seems to be for ${elf.unixFlavor}, not linux."
}
