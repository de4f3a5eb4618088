package hydraulic.conveyor.jvm

import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.config.views.IJVMConfig
import hydraulic.utils.error.UserError
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/** Works out the settings [JVMLauncher] burns into a native launcher. */
object JVMSettingsCalculation {
    /**
     * Each value must equal 1 shl its index in from()'s bits list: CONSOLE is index 0, up to
     * NATIVE_IMAGE at index 4.
     */
    const val CONSOLE = 1
    const val BLOCK_CODE_INJECTION = 2
    const val AGGRESSIVE_UPDATES = 4
    const val OVERRIDE_APPDATA_ENV = 8
    const val NATIVE_IMAGE = 16

    /**
     * Returns (mode, offset, flags):
     * - mode: the bits [CONSOLE] (the launcher's own `console` setting, else [consoleMode]), [BLOCK_CODE_INJECTION],
     *   [AGGRESSIVE_UPDATES], [OVERRIDE_APPDATA_ENV] and [NATIVE_IMAGE], each set when its flag is true.
     * - offset: a file offset the launcher format keeps after the mode; no launcher made here uses it, so it is 0.
     * - flags: the JVM options of [launcher] for [machine] (the [config] wrapper's launchers already hold the shared
     *   options and system properties), then `-Dfile.encoding` if set and `-Djava.class.path` with the launcher's
     *   class path, or else the names of the JARs in [staging], which the launcher finds beside its app's JARs.
     */
    fun from(
        staging: Path,
        config: IJVMConfig,
        launcher: IJVMConfig.Launcher,
        machine: Machine,
        blockCodeInjection: Boolean,
        consoleMode: Boolean,
        aggressiveUpdates: Boolean,
        overrideAPPDATAEnv: Boolean,
        isNativeImage: Boolean,
    ): Triple<Int, Long, List<String>> {
        // A non-null console setting on the launcher overrides consoleMode.
        val bits = listOf(launcher.console ?: consoleMode, blockCodeInjection, aggressiveUpdates, overrideAPPDATAEnv, isNativeImage)
        // Example: console and aggressive updates on, the rest off, gives 1 + 4 = 5.
        val mode = bits.withIndex().sumOf { (i, on) -> if (on) 1 shl i else 0 }
        val classPath = launcher.classPath.ifEmpty {
            // Sorted so the class path, and so the launcher, is the same on every run, since
            // listing order is not fixed. Only the top level of staging is listed.
            staging.listDirectoryEntries("*.jar").map { it.name }.sorted()
        }
        // Chosen for the target machine, not for the host doing the build.
        val separator = if (machine.os == OperatingSystems.Windows) ";" else ":"
        // Order is launcher options, then file encoding, then the class path last. Example: a.jar
        // and b.jar for Linux give -Djava.class.path=a.jar:b.jar.
        val flags = launcher.getOptions(machine).toList() +
            listOfNotNull(config.fileEncoding?.let { "-Dfile.encoding=$it" }) +
            "-Djava.class.path=${classPath.joinToString(separator)}"
        return Triple(mode, 0L, flags)
    }
}

/**
 * Refuses constant app arguments that look like JVM flags (`-Xmx1g`, `-Dkey=value`, `-javaagent:…`, `--add-opens`):
 * they would reach the app's `main` and not the JVM.
 */
fun checkForSuspiciousCommandLineFlags(arguments: List<String>) {
    // matches needs the whole argument to match: -Dfoo passes (no '='), -Dfoo=bar and any argument
    // starting with -X are refused, --add-opens=x is refused.
    val jvmFlag = Regex("-X.*|-D[^=]+=.*|-javaagent:.*|--add-(opens|exports|modules|reads)(=.*)?|--enable-preview")
    for (arg in arguments) {
        if (jvmFlag.matches(arg))
            throw UserError("The constant app argument '$arg' is a JVM flag, so it would be passed to your main method. Put it in app.jvm.options instead.")
    }
}
