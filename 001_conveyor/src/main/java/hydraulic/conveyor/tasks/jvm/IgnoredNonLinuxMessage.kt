package hydraulic.conveyor.tasks.jvm

import hydraulic.conveyor.osdetect.ElfDetector

import kotlin.jvm.internal.Ref

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry

/**
 * The Ref is read at invoke time, so it sees whatever detector was assigned last.
 */
internal class IgnoredNonLinuxMessage(private val entry: ZipArchiveEntry, private val elf: Ref.ObjectRef<ElfDetector>) : () -> String {
    override fun invoke(): String =
        "Ignoring ${entry.name} because it seems to be for ${elf.element.unixFlavor}, not linux."
}
