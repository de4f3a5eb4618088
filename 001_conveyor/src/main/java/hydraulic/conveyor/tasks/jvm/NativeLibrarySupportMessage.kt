/*
 * Builds the log text that states which machine, including its architecture, a native library zip
 * entry supports.
 */
package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.Machine

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry

internal class NativeLibrarySupportMessage(private val entry: ZipArchiveEntry, private val machineWithArch: Machine) :  () -> String{
    override fun invoke(): String =
        "Native library ${entry.name} supports $machineWithArch"
}
