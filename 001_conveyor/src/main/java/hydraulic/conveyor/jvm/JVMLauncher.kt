package hydraulic.conveyor.jvm

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.app.findTokenSliceInBuffer
import hydraulic.conveyor.config.models.JVMConfigWrapper
import hydraulic.conveyor.config.views.IJVMConfig
import hydraulic.conveyor.mac.deobfuscateBinary
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import java.nio.BufferOverflowException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.isDirectory
import org.tinylog.kotlin.Logger

/**
 * Generates a native JVM launcher executable for a given [machine] and burns the JVM settings into it.
 */
data class JVMLauncher(
    // Information about the launcher itself.

    /**
     * File name of the generated launcher.
     */
    val launcherName: String,
    /**
     * The machine the launcher is generated for.
     */
    val machine: Machine,

    val jvmConfig: IJVMConfig.Launcher,

    val blockCodeInjection: Boolean = false,
    val aggressiveUpdates: Boolean = false,
    val consoleMode: Boolean = false,
    val overrideAPPDATAEnv: Boolean = true
) {
    /**
     * Copies the launcher binary for [machine] into [toDirectory], makes it executable and writes the calculated
     * settings, the main class, the JVM flags and the constant app arguments into its burned-in data block.
     * Strings are stored null-terminated and each list is preceded by a one byte count.
     */
    fun generate(toDirectory: Path, config: JVMConfigWrapper, isNativeImage: Boolean) {
        // The launcher is written inside this directory, so it must already exist.
        require(toDirectory.isDirectory())
        // The main class is burned into the binary below, so it must be set.
        checkNotNull(jvmConfig.mainClass)
        val toFile = toDirectory.resolve(launcherName)
        var executorName = "/launcher"
        if (machine.os == OperatingSystems.Windows) executorName += ".exe"
        // Resource path mirrors the machine string with dots turned into slashes, e.g. a machine
        // "windows.amd64" maps to "/launchers/windows/amd64/launcher.exe".
        copyResourceTo(this::class.java, "/launchers/${machine.toString().replace('.', '/')}$executorName", toFile)
        if (machine.os == OperatingSystems.macOS) toFile.deobfuscateBinary()
        Shell.at(Path.of(".")).use { it.chmod(toFile, "+x", "") }

        // The whole file is read into memory, patched in place and written back from offset zero.
        FileChannel.open(toFile, StandardOpenOption.READ, StandardOpenOption.WRITE).use { executor ->
            val buffer = ByteBuffer.allocate(executor.size().toInt())
            executor.read(buffer)

            val (mode, offset, flags) = JVMSettingsCalculation.from(
                config.staging,
                config,
                jvmConfig,
                machine,
                blockCodeInjection && !isNativeImage,
                consoleMode,
                aggressiveUpdates,
                overrideAPPDATAEnv,
                isNativeImage
            )

            // Maximum number of bytes available for the burned-in data after the token.
            val numpadBoiz = 16384
            // Writes go into the slice found after this marker; overflowing it raises
            // BufferOverflowException.
            val slice = buffer.findTokenSliceInBuffer("BURNED_IN_DATA 126fc1c4b3158f8597fb902a2820cd154dba343403648f4038277c79f8345e70", numpadBoiz)
            try {
                slice.put(mode.toByte())
                // The offset is narrowed to Int, so values above Int range would wrap.
                slice.putInt(offset.toInt())
                slice.put((jvmConfig.mainClass!!).toByteArray()); slice.put(0)
                Logger.trace { "JVM flags total size: ${flags.sumOf { it.length } + flags.size}" }
                Logger.debug { "JVM flags:\n${flags.joinToLines()}" }
                // The count is stored in one byte, so at most 255 flags fit.
                check(flags.size < 256)
                slice.put(flags.size.toByte())
                for (s in flags) {
                    slice.put(s.toByteArray()); slice.put(0)
                }
                Logger.trace { "Constant app arguments total size: ${config.constantAppArguments.sumOf { it.length } + config.constantAppArguments.size}" }
                // Same one byte count limit applies to constant app arguments.
                check(config.constantAppArguments.size < 256)
                slice.put(config.constantAppArguments.size.toByte())
                // Quickly check for some commonly hazardous command line flags.
                checkForSuspiciousCommandLineFlags(config.constantAppArguments)
                for (s in config.constantAppArguments) {
                    slice.put(s.toByteArray()); slice.put(0)
                }
            } catch (e: BufferOverflowException) {
                throw UserError("Your JVM arguments and constant app arguments together are too large. Please report this error so the buffer can be expanded. You used more than $numpadBoiz bytes.")
            }

            // Rewinds so the full patched buffer, not just the remainder, is written out.
            buffer.position(0)
            executor.write(buffer, 0)
        }
    }
}
