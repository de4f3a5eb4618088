/*
 * Wraps an IJVMConfig so that each launcher reports its complete set of JVM flags. Most properties
 * are forwarded to the delegate unchanged. The gui and cli launchers are re-wrapped so that their
 * getOptions merges the delegate's per-machine options, additionalJVMOptions, the delegate's
 * system properties rendered as -D flags, and the launcher's own options. The top-level
 * getOptions, systemProperties and toString call unreachable(), so callers must go through the
 * launchers, getFullJVMOptions or asString. When no GUI main class is configured and there are no
 * CLI launchers, the main class is inferred from the JAR manifests in staging.
 */
package hydraulic.conveyor.config.models

import dev.hydraulic.types.machines.Machine

import hydraulic.app.printables.PrintUtils
import hydraulic.config.ConfigReaders
import hydraulic.conveyor.config.views.IJVMConfig
import hydraulic.conveyor.tasks.jvm.readJar
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.unreachable

import java.nio.file.Path

import kotlin.io.path.listDirectoryEntries

class JVMConfigWrapper(
    val staging: Path,
    forJavaVersion: Runtime.Version,
    private val additionalJVMOptions: List<String>,
    internal val delegate: IJVMConfig,
) : IJVMConfig {

    override val windows: IJVMConfig.Windows
        get() = delegate.windows
    override val mac: IJVMConfig.Mac
        get() = delegate.mac
    override val modules: Set<String>
        get() = delegate.modules
    override val fileEncoding: String?
        get() = delegate.fileEncoding
    override val extractNativeLibraries: Boolean
        get() = delegate.extractNativeLibraries
    override val stripDebugInfo: Boolean
        get() = delegate.stripDebugInfo
    override val jlinkFlags: List<String>
        get() = delegate.jlinkFlags
    override val constantAppArguments: List<String>
        get() = delegate.constantAppArguments

    internal fun getFullJVMOptions(forMachine: Machine): Set<String> {
        val fromAdditionalJvmOptions = additionalJVMOptions.toSet()
        val exceptSystemProperties = delegate.getOptions(forMachine).toSet()
        val fromSystemProperties = delegate.systemProperties.map { (k, v) -> "-D$k=$v" }.toSet()
        // Insertion order is kept: delegate options first, then additional options, then -D flags,
        // and duplicates collapse. For example, systemProperties {a=1} adds "-Da=1".
        return exceptSystemProperties + fromAdditionalJvmOptions + fromSystemProperties
    }

    override fun getOptions(forMachine: Machine): Set<String> {
        unreachable()
    }

    override val systemProperties: Map<String, String>
        get() {
            unreachable()
        }
    /**
     * delegate.gui is captured once, when this object is constructed. mainClass is lazy, so the
     * JAR scan runs only on first access. It also runs only when the delegate has no CLI
     * launchers, and otherwise yields null.
     */
    override val gui = object : IJVMConfig.Launcher by delegate.gui {
        override val mainClass by lazy {
            delegate.gui.mainClass
                ?: if (delegate.cli.isNullOrEmpty()) scanForMainClass(staging, forJavaVersion) else null
        }

        override fun getOptions(forMachine: Machine): Set<String> {
            return getFullJVMOptions(forMachine) + delegate.gui.getOptions(forMachine)
        }
    }

    override val cli: List<IJVMConfig.Launcher>
        get() {
            // Fresh wrapper objects are built on every read of cli, so identity comparisons
            // between reads fail.
            return delegate.cli.orEmpty().map { launcher ->
                object : IJVMConfig.Launcher by launcher {
                    override fun getOptions(forMachine: Machine): Set<String> {
                        return getFullJVMOptions(forMachine) + launcher.getOptions(forMachine)
                    }
                }
            }
        }

    /**
     * Exactly one JAR in staging may declare Main-Class, otherwise a UserError is thrown. For
     * example, two such JARs produce a bulleted "file: class" list in the error.
     */
    internal fun scanForMainClass(staging: Path, forJavaVersion: Runtime.Version): String {
        val mainClasses = findMainClasses(staging, forJavaVersion)

        if (mainClasses.isEmpty())
            throw UserError("No main class specified for a JVM app and none was found in the JAR manifests. Try setting app.jvm.gui.main-class in your config.")
        if (mainClasses.size > 1)
            throw UserError("No main class specified and they exist in more than one JAR, unclear what to pick:\n" +
                    mainClasses.map { it.first.fileName.toString() + ": " + it.second }.bulletedList())

        val (path, mainClass) = mainClasses.single()
        PrintUtils.warnOnce("Inferring JVM entry point class. Selected " + mainClass + " from JAR " + path +
                ". If that isn't intended set the `app.jvm.gui` key to be the name of your intended main class.")
        return mainClass
    }

    private fun findMainClasses(staging: Path, forJavaVersion: Runtime.Version): List<Pair<Path, String>> {
        // Only direct entries of staging are checked, and the suffix match ignores case, so
        // "APP.JAR" counts. JARs whose lookup yields null are dropped by mapNotNull.
        val jarPaths = staging.listDirectoryEntries().filter { it.toString().lowercase().endsWith(".jar") }
        return jarPaths.mapNotNull { path ->
            readJar(path, forJavaVersion) { jar ->
                jar.manifest?.mainAttributes?.getValue("Main-Class")
            }?.let { path to it }
        }
    }

    override fun toString(): String = unreachable()

    override val unwantedJDKFiles: List<String>
        get() = ConfigReaders.applyItemRemovalsPrefixedWith(delegate.unwantedJDKFiles, "-")

    /**
     * The two %s slots receive the GUI and CLI text through format. With no CLI launchers the
     * second slot is empty.
     */
    fun asString(forMachine: Machine): String {
        val guiString = gui.asString(forMachine)
        val cliString = cli.joinToString("\n\n") { "## CLI Launcher: ${it.exeName}\n\n" + it.asString(forMachine) }
        return """
            |JVM app with:
            |• Constant app arguments: ${constantAppArguments}
            |• JLink flags: ${jlinkFlags}
            |• File encoding: ${fileEncoding}
            |• Modules: ${modules.joinToString()}
            |• Unwanted files: ${unwantedJDKFiles.joinToString()}
            |
            |## GUI Launcher: ${gui.exeName ?: "<default executable name>"}
            |
            |%s
            |
            |%s
        """.trimMargin().format(guiString, cliString)
    }

    companion object {
        /**
         * getOptions here dispatches to whichever launcher it is called on, so the wrapped gui and
         * cli launchers print their merged flags, each indented four spaces as a bullet.
         */
        fun IJVMConfig.Launcher.asString(forMachine: Machine): String {
            return """
            • JVM options: 
            %s
            • Classpath: $classPath
            • Main class: $mainClass
            • Console mode: ${console ?: "not set"}
        """.trimIndent().format(getOptions(forMachine).bulletedList().prependIndent("    "))
        }
    }
}
