package hydraulic.conveyor.tasks.jvm

import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.MacSigner
import hydraulic.conveyor.mac.macho.MachO
import hydraulic.conveyor.osdetect.ElfDetector
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.JarSigner
import hydraulic.conveyor.tasks.mac.SigningInfoPlistTask
import hydraulic.conveyor.tasks.win.WindowsRootCertificatesTask
import hydraulic.conveyor.win.signing.WindowsSigner
import hydraulic.conveyor.win.signing.WindowsSignerFactory
import hydraulic.factory.builds.TaskDependencies
import hydraulic.factory.tasks.cached.CachedBuildTask
import hydraulic.shell.Shell
import io.kaitai.struct.ByteBufferKaitaiStream
import io.kaitai.struct.KaitaiStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption.APPEND
import java.nio.file.StandardOpenOption.CREATE
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.readBytes
import kotlin.io.path.readLines
import kotlin.io.path.writeBytes
import kotlin.io.path.writeText
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.compress.archivers.zip.ZipFile
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Label
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.tinylog.kotlin.Logger

/**
 * The app's JARs from its inputs, repacked for [machine] into the cache entry: local variable tables stripped from
 * classes when `app.jvm.strip-debug-info` is set (signed JARs are left as they are), native libraries for other
 * machines dropped and those for [machine] signed where the OS's signer signs. Then, when `app.jvm.modules` holds
 * `detect`, the JDK modules the app needs: from the module descriptors (`jar --describe-module`) of the JARs that are
 * explicit modules, and from jdeps for the others; the explicit modules are named for jlink.
 * jdeps and jar are the tools of the [LinkerJDKTask], run in-process.
 */
@MachineScope
class ProcessedJarsTask(
    context: ConveyorBuildContext,
    private val baseInputs: BaseConfiguredInputsTask,
    private val jdkInputsTask: JDKInputsTask,
    private val linkerJDK: LinkerJDKTask,
    val appConfig: AppConfig,
    val macKeys: MacKeys,
    val signingInfoPlistTask: SigningInfoPlistTask,
    val machine: Machine,
    val windowsSignerFactory: WindowsSignerFactory,
) : CachedBuildTask<ProcessedJarsTask.Result>(context, 1), CanRequireSigningKey {
    /** A JAR that is an explicit module, so it goes on jlink's module path. */
    data class ExplicitModule(val moduleName: String, val path: Path)

    /** [requiredJDKModules] is null when detection wasn't requested, or there were no JARs to run it on. */
    class Result(val requiredJDKModules: Collection<String>?, val explicitModules: List<ExplicitModule>)

    /** The roots a Windows signing certificate must chain to, for Windows machines. */
    val windowsRootCertificatesTask: WindowsRootCertificatesTask? by lazy {
        /**
         * Only Windows machines need the root certificates; elsewhere this is null and
         * listOfNotNull drops it.
         */
        if (machine.os == OperatingSystems.Windows) context.objectForOperatingSystem(OperatingSystems.Windows, WindowsRootCertificatesTask::class) else null
    }

    override val taskDependencies: TaskDependencies
        get() = super.taskDependencies + TaskDependencies(listOfNotNull(windowsRootCertificatesTask))

    private val signer: JarSigner? by lazy { JarSignerSelector(this)() }

    private val detect: Boolean get() = "detect" in appConfig.jvm.modules

    /** The Java version whose view of multi-release JARs counts: the JDK's in the inputs, else Conveyor's. */
    private val release: Int get() = (jdkInputsTask.detectedJDK?.version ?: Runtime.version()).feature()

    /**
     * Part of the cache key and the jdeps cache keys, so a change of release reruns jdeps.
     */
    val jdepsCmd: String get() = "jdeps --multi-release $release"

    override val cacheKey: String
        get() = listOf(
            "Machine: $machine",
            "Strip debug info: ${appConfig.jvm.stripDebugInfo}",
            "Detect modules: $detect",
            "jdeps: $jdepsCmd",
            "Signer: " + when (val s = signer) {
                is MacSigner -> s.summarize()
                is WindowsSigner -> "$s ${s.willSign}"
                else -> "none"
            },
        ).joinToString("\n")

    /**
     * A missing required-modules file means null, as build writes it only when detection ran.
     * Blank lines are dropped, so an empty file gives an empty list.
     */
    override fun loadFrom(cacheEntry: Path) = Result(
        cacheEntry.resolve(REQUIRED_JDK_MODULES).takeIf { it.exists() }?.readLines()?.filter { it.isNotBlank() },
        cacheEntry.resolve(EXPLICIT_MODULES).readLines().filter { it.isNotBlank() }.map {
            // Limit 2 keeps a path with spaces whole. The module name comes first and has no
            // spaces.
            val (name, file) = it.split(' ', limit = 2)
            ExplicitModule(name, cacheEntry.resolve(file))
        }
    )

    override fun build(shell: Shell) {
        // Sorted so the JARs and the explicit-module list keep the same order from run to run.
        val jars = Files.walk(baseInputs.result).use { paths -> paths.filter { it.isRegularFile() && it.name.endsWith(".jar") }.toList() }.sorted()
        // The repacked JARs are analysed, so dropped native libraries and stripped classes are
        // what jlink later sees.
        val processed = jars.map { repack(shell, it) }

        val explicit = mutableListOf<Pair<Path, String>>()
        val toScanWithJDeps = mutableListOf<Path>()
        val depsFromJDeps = mutableSetOf<String>()
        val depsFromModuleInfos = mutableSetOf<String>()
        val jdkDepsFromModuleInfos = mutableSetOf<String>()
        val version = Runtime.Version.parse("$release")
        for (jar in processed) {
            // Looked up through the release view, so a descriptor under META-INF/versions for that
            // release counts.
            if (readJar(jar, version) { it.getJarEntry("module-info.class") } == null) {
                toScanWithJDeps.add(jar)
                continue
            }
            // Keyed by the command and the JAR's fingerprint, so an unchanged JAR reuses its
            // description.
            val descriptor = cacheGet("jar --describe-module --release $release\n${shell.hash(jar, Shell.FINGERPRINT)}", ModuleDescribeAction("jar", jar, release)).use {
                it.directory.resolve("module.txt").readLines()
            }
            // A multi-release JAR's description starts with `releases: …`; the module's own line names its descriptor.
            val moduleName = descriptor.first { "module-info.class" in it }.substringBefore(' ')
            Logger.debug(ModuleNameMessage(moduleName, jar))
            explicit += jar to moduleName
            // A line such as "requires java.sql static" yields java.sql. An "@version" suffix is
            // cut off.
            descriptor.filter { it.startsWith("requires ") }.mapTo(depsFromModuleInfos) { it.split(' ')[1].substringBefore('@') }
        }
        // Only java.* and jdk.* modules go to jlink; the rest are the app's own modules.
        depsFromModuleInfos.filterTo(jdkDepsFromModuleInfos) { isJDKModule(it) }
        Logger.debug(DepsFromModuleInfosMessage(depsFromModuleInfos))
        Logger.debug(JdkDepsFromModuleInfosMessage(jdkDepsFromModuleInfos))

        if (detect && toScanWithJDeps.isNotEmpty()) {
            Logger.debug(JdepsScanListMessage(toScanWithJDeps, shell))
            val analysis = shell.dir().resolve("analysis")
            for (jar in toScanWithJDeps) {
                val output = shell.cd(shell.dir()) {
                    // Cached per JAR by fingerprint and jdeps command, so an unchanged JAR skips
                    // the jdeps run.
                    cacheGet("$jdepsCmd\n${shell.hash(jar, Shell.FINGERPRINT)}", JdepsCacheEntryAction(shell, this, jar)).use {
                        it.directory.resolve("jdeps").readLines()
                    }
                }
                Logger.debug(JdepsResultMessage(jar, output))
                for (line in output) {
                    JDEPS_SUMMARY.matchEntire(line)?.let { if (isJDKModule(it.groupValues[1])) depsFromJDeps += it.groupValues[1] }
                    // Each JDK module gets its own analysis/<module>.txt. CREATE and APPEND gather
                    // its package lines across all JARs for the debug report.
                    JDEPS_PACKAGE.matchEntire(line)?.destructured?.let { (from, to, module) ->
                        if (isJDKModule(module)) Files.writeString(analysis.createDirectories().resolve("$module.txt"), "$from -> $to\n", CREATE, APPEND)
                    }
                }
            }
            Logger.debug(DepsFromJdepsMessage(depsFromJDeps))
            if (analysis.exists()) Logger.debug(DependencyReportText(shell.dir()))
        }

        if (!detect) Logger.debug(ConstantMessage("Module detection wasn't requested (app.jvm.modules), so jdeps isn't run."))
        // Null when detection is off or there are no JARs. An empty list when detection ran and
        // found no JDK modules.
        val required = if (detect && processed.isNotEmpty()) (depsFromJDeps + jdkDepsFromModuleInfos).sorted() else null
        // An absent file is how loadFrom tells null from empty.
        if (required != null) shell.dir().resolve(REQUIRED_JDK_MODULES).writeText(required.joinToString("\n"))
        // Always written, even empty, because loadFrom reads it unconditionally.
        shell.dir().resolve(EXPLICIT_MODULES).writeText(explicit.joinToString("\n", transform = ModularJarCacheEntryText(shell)))
    }

    /** Writes [jar] as processed into the shell's directory. */
    private fun repack(shell: Shell, jar: Path): Path {
        Logger.debug(RepackingJarMessage(jar))
        val out = shell.dir().resolve(jar.name)
        ZipFile.builder().setPath(jar).get().use { zip ->
            val entries = zip.entries.toList()
            // A .SF file under META-INF means the JAR is signed. Rewriting its classes would break
            // the signature, so they are left as they are.
            val signed = entries.any { it.name.startsWith("META-INF/") && it.name.endsWith(".SF") }
            ZipArchiveOutputStream(out).use { zos ->
                for (entry in entries) {
                    var bytes = zip.getInputStream(entry).use { it.readAllBytes() }
                    // module-info.class is never stripped.
                    if (entry.name.endsWith(".class") && appConfig.jvm.stripDebugInfo && !signed && !entry.name.endsWith("module-info.class")) {
                        bytes = stripLocalVariables(bytes)
                        Logger.trace(StrippedDebugInfoMessage(entry, jar))
                    } else if (NATIVE_LIBRARY.containsMatchIn(entry.name)) {
                        when (supportsMachine(entry, bytes)) {
                            // The library is for another machine, so it is left out of the output
                            // JAR.
                            false -> continue
                            true -> bytes = sign(shell, entry, bytes)
                            // Unknown format or CPU: the library is kept unchanged.
                            null -> {}
                        }
                    }
                    // Only the name and the timestamp carry over to the new entry.
                    zos.putArchiveEntry(ZipArchiveEntry(entry.name).also { it.time = entry.time })
                    zos.write(bytes)
                    zos.closeArchiveEntry()
                }
            }
        }
        return out
    }

    /**
     * Whether the native library [bytes] is for [machine], from its ELF, Mach-O or PE header; null when that can't be
     * told (it is then kept as it is). An ELF library for another Unix is for none.
     */
    private fun supportsMachine(entry: ZipArchiveEntry, bytes: ByteArray): Boolean? {
        val machineWithArch = when {
            entry.name.endsWith(".dll") -> peCPU(bytes)?.let { Machine(OperatingSystems.Windows, it) }
            entry.name.endsWith(".dylib") || entry.name.endsWith(".jnilib") -> machOCPU(bytes)?.let { Machine(OperatingSystems.macOS, it) }
            else -> {
                val elf = ElfDetector(bytes)
                if (!elf.isElf) {
                    Logger.debug(IgnoredElfMessage(entry))
                    return null
                }
                // Not Linux, so it can't run on any machine this targets, and it is dropped.
                if (elf.unixFlavor != "linux") {
                    Logger.debug(IgnoredNonLinuxMessage(entry, elf))
                    return false
                }
                elf.cpu?.let { Machine(OperatingSystems.Linux, it) }
            }
        } ?: return null
        Logger.debug(NativeLibrarySupportMessage(entry, machineWithArch))
        // Both OS and CPU must match.
        return machineWithArch.os == machine.os && machineWithArch.cpu == machine.cpu
    }

    /** Signs a native library for [machine] when the OS's signer signs single files (Windows). */
    private fun sign(shell: Shell, entry: ZipArchiveEntry, bytes: ByteArray): ByteArray {
        // Only a Windows signer that will sign changes the bytes; otherwise they pass through as
        // they are.
        val windowsSigner = (signer as? WindowsSigner)?.takeIf { it.willSign } ?: return bytes
        // The temp file keeps the library's base name, such as foo.dll.
        val file = shell.mktmp().resolve(entry.name.substringAfterLast('/'))
        file.writeBytes(bytes)
        windowsSigner.sign(file)
        return file.readBytes()
    }

    private companion object {
        const val REQUIRED_JDK_MODULES = "required-jdk-modules.txt"
        const val EXPLICIT_MODULES = "explicit-modules.txt"
        /**
         * Matches names ending in .so, a versioned .so such as .so.1.2, .dylib, .jnilib or .dll.
         */
        val NATIVE_LIBRARY = Regex("""\.(so(\.[0-9.]+)?|dylib|jnilib|dll)$""")
        /** `app.jar -> java.base`: a module the JAR needs. */
        val JDEPS_SUMMARY = Regex("""\S+ -> (\S+)""")
        /** `   com.example   -> java.util.logging   java.logging`: a package needing one of a module. */
        val JDEPS_PACKAGE = Regex("""\s+(\S+)\s+-> (\S+)\s+(\S+)""")

        fun isJDKModule(name: String) = name.startsWith("java.") || name.startsWith("jdk.")

        /** Drops the local variable tables, the bulk of the debug info; line numbers stay for stack traces. */
        fun stripLocalVariables(bytes: ByteArray): ByteArray {
            val reader = ClassReader(bytes)
            // No frame or max recomputation is needed, since removing local variable tables leaves
            // the bytecode unchanged.
            val writer = ClassWriter(0)
            reader.accept(object : ClassVisitor(Opcodes.ASM9, writer) {
                override fun visitMethod(access: Int, name: String?, descriptor: String?, signature: String?, exceptions: Array<out String>?) =
                    object : MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, descriptor, signature, exceptions)) {
                        // An empty body drops each local variable entry.
                        override fun visitLocalVariable(name: String?, descriptor: String?, signature: String?, start: Label?, end: Label?, index: Int) {}
                    }
            }, 0)
            return writer.toByteArray()
        }

        /**
         * Reads a little-endian 16-bit value. It gives -1 past the end, so short input fails the
         * checks below.
         */
        private fun u16le(b: ByteArray, at: Int) = if (b.size < at + 2) -1 else (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

        /** The CPU of a PE file, from the machine field of its COFF header. */
        fun peCPU(b: ByteArray): CPUArchitectures? {
            if (u16le(b, 0) != 0x5A4D) return null
            // Offset 0x3C of the DOS header holds the PE header's offset. The machine field
            // follows its 4-byte signature.
            val pe = u16le(b, 0x3C)
            return when (u16le(b, pe + 4)) {
                0x8664 -> CPUArchitectures.AMD64
                0xAA64 -> CPUArchitectures.AARCH64
                else -> null
            }
        }

        /** The CPU of a thin Mach-O file, or null for a fat one, which suits both. */
        fun machOCPU(b: ByteArray): CPUArchitectures? {
            // Input that fails Mach-O header validation, a fat file among it, gives null.
            val cpu = try { MachO(ByteBufferKaitaiStream(b)).header().cputype() } catch (e: KaitaiStream.ValidationNotEqualError) { return null }
            return when (cpu) {
                MachO.CpuType.X86_64 -> CPUArchitectures.AMD64
                MachO.CpuType.ARM64 -> CPUArchitectures.AARCH64
                else -> null
            }
        }
    }
}
