package hydraulic.conveyor.tasks.mac

import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.tasks.AbstractIconConversionTask
import hydraulic.conveyor.tasks.RenderedIconsTask
import hydraulic.utils.error.UserError
import java.io.DataOutputStream
import java.nio.file.Path
import kotlin.io.path.outputStream
import kotlin.io.path.readBytes

/** The app's icon as an Apple `.icns` file, holding the rendered PNGs of the sizes macOS uses. */
@MacMachineScope
class AppleIconsTask(
    build: ConveyorBuildContext,
    @Suppress("UNUSED_PARAMETER") appConfig: AppConfig,
    renderedIcons: RenderedIconsTask,
) : AbstractIconConversionTask(build, renderedIcons, "app.icns") {
    override fun convert(icons: Map<Int, Path>, to: Path) {
        // Keeps the rendered sizes that ICNS has a type for, in the table's order, smallest first.
        val entries = icnsTypes.filterKeys { it in icons }
        UserError.verify(entries.isNotEmpty(), "None of the icon sizes macOS uses (${icnsTypes.keys.joinToString()}) was rendered.")
        val data = entries.map { (size, type) -> type to icons.getValue(size).readBytes() }
        // Big-endian: "icns", the file length, then per image its type, its length with this 8-byte header, the PNG.
        DataOutputStream(to.outputStream().buffered()).use { out ->
            out.writeBytes("icns")
            // For example, PNGs of 100 and 200 bytes give 8 + (8 + 100) + (8 + 200) = 324.
            out.writeInt(8 + data.sumOf { 8 + it.second.size })
            for ((type, png) in data) {
                out.writeBytes(type)
                // Each image's length counts its own 8-byte type and length header.
                out.writeInt(8 + png.size)
                out.write(png)
            }
        }
    }

    private companion object {
        /** The ICNS image types that hold a PNG of each size. */
        val icnsTypes = linkedMapOf(16 to "icp4", 32 to "icp5", 64 to "icp6", 128 to "ic07", 256 to "ic08", 512 to "ic09", 1024 to "ic10")
    }
}
