/*
 * Builds the macOS .app bundle under "app/<appFolderName>" for one CPU architecture, then signs it
 * and fixes file modes. build() lays out the bundle, signs it, then corrects permissions, in that
 * order. The layout step picks one of three flavours, checked in the order JVM, then Electron,
 * then native: JVM wins if both apply. Each flavour fills the bundle and returns its executables
 * with the bundle executable first. The shared steps then add the icon, Info.plist, PkgInfo and
 * extras, flatten framework symlinks and optionally compare Mach-O minimum OS versions against the
 * declared LSMinimumSystemVersion.
 */
package hydraulic.conveyor.tasks.mac

import com.typesafe.config.ConfigObject
import com.typesafe.config.ConfigValueFactory

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.types.machines.CPUArchitecture
import dev.hydraulic.types.machines.CPUArchitectures
import dev.hydraulic.types.machines.Machine
import dev.hydraulic.types.machines.OperatingSystems

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.ConveyorBuildContext
import hydraulic.conveyor.app.MacMachineScope
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.jvm.JVMLauncher
import hydraulic.conveyor.mac.ConfigAsPList
import hydraulic.conveyor.mac.MacBundle
import hydraulic.conveyor.mac.MacKeys
import hydraulic.conveyor.mac.MacSigner
import hydraulic.conveyor.mac.deobfuscateBinary
import hydraulic.conveyor.mac.injectMacDylib
import hydraulic.conveyor.mac.macho.MachO
import hydraulic.conveyor.mac.macho.MachOFat
import hydraulic.conveyor.tasks.BaseConfiguredInputsTask
import hydraulic.conveyor.tasks.CanRequireSigningKey
import hydraulic.conveyor.tasks.ExecutableProgramDirectory
import hydraulic.conveyor.tasks.ExecutableProgramDirectoryTask
import hydraulic.conveyor.tasks.electron.ElectronTask
import hydraulic.conveyor.tasks.electron.moveOrBuildASAR
import hydraulic.conveyor.tasks.jvm.JVMAppTaskHelper
import hydraulic.factory.tasks.BuildTask
import hydraulic.factory.tasks.OptionalDependency
import hydraulic.kotlin.utils.copyResourceTo
import hydraulic.kotlin.utils.text.bulletedList
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.kotlin.utils.verifyExists
import hydraulic.kotlin.utils.verifyIsExistingDirectory
import hydraulic.shell.Shell
import hydraulic.utils.error.UserError
import hydraulic.utils.grabbag.selectNearestPreferringGreater
import hydraulic.utils.text.ComparableVersion

import io.kaitai.struct.KaitaiStream
import io.kaitai.struct.RandomAccessFileKaitaiStream

import java.net.URI
import java.nio.file.Path

import kotlin.io.path.Path
import kotlin.io.path.absolutePathString
import kotlin.io.path.deleteExisting
import kotlin.io.path.isDirectory
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.relativeTo
import kotlin.io.path.writeText

import org.tinylog.kotlin.Logger

/**
 * Lays out and signs the app on macOS.
 */
@MacMachineScope
class MacAppTask(
    private val build: ConveyorBuildContext,
    appConfig: AppConfig,
    private val appleICNS: AppleIconsTask,
    private val cpu: CPUArchitecture,
    private val bundleExtras: MacBundleExtrasTask,
    private val keys: MacKeys,
    private val config: MacConfigAccess,
    private val machine: Machine,
    internal val jvmHelper: JVMAppTaskHelper,
    private val baseConfiguredInputs: BaseConfiguredInputsTask,
    private val infoPlistTask: InfoPlistTask,

    @OptionalDependency
    var electron: ElectronTask?
) : ExecutableProgramDirectoryTask<ExecutableProgramDirectory.EntryPoint>(build, 24), CanRequireSigningKey {
    init {
        // The task only makes sense on a macOS machine, so creating it for another OS fails at
        // once rather than during the build.
        require(machine.os == OperatingSystems.macOS)
    }

    /**
     * Created on first use, by cacheKey or maybeSign, from the Info.plist task's result, so that
     * task must have produced its ConfigObject before either is read.
     */
    private val signer: MacSigner by lazy {
        val infoPList = (infoPlistTask.result as ConfigObject).toConfig()
        MacSigner(appConfig, keys, infoPList)
    }

    /**
     * A JVM app is one whose helper reports no reason to be unavailable; this check takes
     * precedence over isElectronApp everywhere the flavour is chosen.
     */
    private fun isJVMApp() = jvmHelper.getUnavailability() == null
    private fun isElectronApp() = electron != null

    /**
     * The JVM helper's dependencies are added only for JVM apps; for other flavours a null is
     * added to the set.
     */
    override val taskDependencies get() = super.taskDependencies + (if (isJVMApp()) jvmHelper.getDependencies() else null)

    override val taskUnavailability: BuildTask.Unavailable? get() {
        // Unavailability is checked in order: the base task, then the icon task, then the Apple
        // Silicon signing rules below.
        super.taskUnavailability?.let { return it }
        // Every bundle holds the app's icon.
        appleICNS.taskUnavailability?.let { return it }

        // On AARCH64 an unsigned bundle is useless, so turning signing off in config disables the
        // task, while a missing certificate makes it unavailable with an explanation.
        if (cpu == CPUArchitectures.AARCH64 && !config.signingRequested)
            return BuildTask.DisabledByConfiguration("app.mac.sign")

        if (cpu == CPUArchitectures.AARCH64 && !config.signingAvailable)
            return BuildTask.Unavailable("No Developer ID signing certificate or signing disabled. Apple Silicon refuses to run unsigned apps so signing is mandatory.")

        return null
    }

    /**
     * The key joins three parts: the mac config, a flavour-specific part and the signer summary.
     * So a change to any of them, or a switch of flavour, gives a new cache entry. The heading
     * word in the template and the second argument use the same JVM, Electron, native order.
     */
    override val cacheKey: String get() {
        return """
                ## Config
                        
                %s
        
                ## ${if (isJVMApp()) {
                        "JVM"
                    } else if (isElectronApp()) {
                        "Electron"
                    } else {
                        "Native"
                    }
                }
                    
                %s
                
                ## Signing
                
                %s
            """.trimIndent().format(config, if (isJVMApp()) {
                // The JVM helper's own cache key covers the enhanced JVM config and runtime
                // inputs; a native app contributes an empty string here.
                jvmHelper.cacheKey
            } else if (isElectronApp()) {
                electron!!.config
            } else {
                ""
            }, signer.summarize())
    }

    override fun build(shell: Shell) {
        // Fails early if a JVM app has no JVM to bundle, before any files are written.
        jvmHelper.maybeVerifyWeHaveAJVM()

        // Layout runs with "app" as the working directory; maybeSign and
        // correctPermissionsAndXAttrs below rebuild the same "app/<appFolderName>" path.
        shell.cd("app") { layoutAppFolder(shell) }

        // Signing happens after layout so that the signature covers the finished bundle contents.
        maybeSign(shell)

        // Permissions are adjusted last, on the signed bundle.
        correctPermissionsAndXAttrs(with(shell) { dir() / "app" / config.appFolderName })
    }

    private fun layoutAppFolder(shell: Shell) {
        shell.cd(config.appFolderName) {
            // Each populate function returns the bundle's executables; the first element becomes
            // CFBundleExecutable.
            val exes = if (isJVMApp()) {
                populateJVMApp(shell)
            } else if (isElectronApp()) {
                populateElectronApp(shell)
            } else {
                populateNativeApp(shell)
            }

            // At least one executable must exist, and each must be a Mach-O binary; stray scripts
            // or other files under Contents/MacOS fail the build with a user-facing message.
            UserError.verify(exes.isNotEmpty(), "No executables were found in the Contents/MacOS directory for ${machine}.")
            for (exe in exes)
                UserError.verify(MacBundle.isMachOFile(exe), "File `${exe.name}` is not a Mach-O binary. Only binaries are meant to be placed under directory Contents/MacOS of your bundle.")

            shell.cd("Contents") {
                shell.mkdir("Resources")
                // The icon is always copied to Resources/app.icns, whatever the flavour.
                shell.cp(appleICNS.result, "Resources/app.icns")

                // Info.plist can only have one CFBundleExecutable
                val bundleExecutable = exes.first().fileName.toString()
                // CFBundleExecutable is filled in here; getEntryPointFromRoot later reads it back
                // to locate the entry point in a cached result.
                writeAppInfoPList(shell, bundleExecutable)
                generatePkgInfo(shell)
                // The extras task's result is copied into Contents, which may add Frameworks
                // content such as Sparkle.framework.
                shell.cp(bundleExtras.result, ".")

                // With updates turned off, the Sparkle framework is removed from the bundle.
                if (config.updateMode == AppConfig.UpdatesMode.NONE) {
                    shell.rm("Frameworks/Sparkle.framework")
                }

                // Improves compatibility with third party zip utilities.
                tryRemovingFrameworkSymlinks(shell)
            }

            // Runs after all content is in place, so every Mach-O file, including those in nested
            // bundles, is checked.
            maybeCheckBinariesAreCompatibleWithDeclaredMinVersion(shell)
        }
    }

    // We need to relocate symlinks in framework directories, because some zip utilities fail to extract zip files
    // that have them. Relocating them isn't always possible, if they point to different directories or if the
    // structure doesn't match.
    internal fun tryRemovingFrameworkSymlinks(shell: Shell) {
        // Must be called with Contents as the working directory, because Frameworks is resolved
        // relative to it.
        check(shell.dir().name == "Contents")

        shell.cd("Frameworks") {
            for (fw in shell.ls("*.framework")) {
                check(fw.isDirectory())
                // Frameworks listed in app.mac.skip-framework-symlink-removal keep their symlinks
                // untouched.
                if (fw.name in config.skipFrameworkSymlinkRemoval) {
                    Logger.warn { "Skipping ${fw.name} for symlink removal as it is specified in `app.mac.skip-framework-symlink-removal`. Developer will see a warning." }
                    continue
                }

                shell.cd(fw) {
                    // Only top-level entries of the framework are examined; a framework with no
                    // top-level symlinks is left as is.
                    val topLevelSymlinks = shell.ls().filter { it.isSymbolicLink() }
                    if (topLevelSymlinks.isNotEmpty()) {
                        // We only try relocating if all items (apart from symlinks) in the top level directory are directories.
                        if (shell.ls().all { (it.isSymbolicLink() || it.isDirectory()) }) {
                            // Each symlink's target directory is compared. For example, Foo ->
                            // Versions/Current/Foo and Resources -> Versions/Current/Resources
                            // both give Versions/Current, so there is a single target and
                            // relocation proceeds.
                            val targets = topLevelSymlinks.map { it.readSymbolicLink().parent }
                            targets.distinct().singleOrNull()?.let {
                                Logger.info { "Relocating $it in ${fw.name} to avoid hitting bugs in third party zip utilities." }
                                // Every entry of the target directory is moved up to the framework
                                // root. A same-named symlink there, such as Foo, is deleted first
                                // so the move does not collide with it.
                                for (src in shell.ls(it)) {
                                    val dst = with(shell) { dir() / src.fileName }
                                    if (dst.isSymbolicLink()) dst.deleteExisting()
                                    shell.mv(src, dst)
                                }

                                // Delete what is left of the Versions directory.
                                for (v in shell.ls("Versions"))
                                    v.deleteExisting()
                                shell.path("Versions").deleteExisting()
                            } ?: run {
                                // Targets in more than one directory cannot be merged into one
                                // root, so the framework is left unchanged and only a warning is
                                // logged.
                                Logger.warn { "Not relocating symlinks in ${fw.name} for third party zip util compatibility, because they point to different directories:\n" +
                                        targets.bulletedList() }
                            }
                        } else {
                            // Regular files at the top level could clash with moved entries, so
                            // relocation is skipped and those files are listed.
                            Logger.warn { "Not relocating symlinks in ${fw.name} for third party zip util compatibility, because there are regular files at the top level as well:\n" +
                                    shell.ls().filter { !it.isSymbolicLink() && !it.isDirectory() }.bulletedList() }
                        }
                    }
                }
            }
        }
    }

    private fun maybeCheckBinariesAreCompatibleWithDeclaredMinVersion(shell: Shell) {
        // The check can be disabled by config; then no Mach-O parsing happens at all.
        if (!config.checkBinaryVersions) {
            Logger.debug { "Binary version check is disabled by config." }
            return
        }

        val infoPList = (infoPlistTask.result as ConfigObject).toConfig()
        // LSMinimumSystemVersion must be present in the generated Info.plist as a string, or this
        // cast fails.
        val declaredMajorMinorMicroVersion = infoPList.getValue("LSMinimumSystemVersion").unwrapped() as String

        // Filled by the scan with a version per Mach-O file, so offending files can be listed in
        // the error.
        val fileMap = HashMap<Path, ULong>()

        val progressMessage = "Scanning app to calculate min required OS version"
        // The scan can be slow on large bundles, so an indeterminate progress report is shown, and
        // the finally block always reports it complete, even if scanning throws.
        val minRequiredOSVersionEncodedAsNumber = try {
            shell.progressTracker.report(ProgressReport.createIndeterminate(progressMessage))
            scanMacBundleForMinRequiredOSVersion(MacBundle.from(shell.dir()), fileMap)
        } finally {
            shell.progressTracker.report(ProgressReport.create(progressMessage, 1, 1))
        }

        val minRequiredOSVersionAsMajorMinorMicro = minRequiredOSVersionEncodedAsNumber.formatLCBuildVersionToString()
        Logger.debug { "Min declared OS version is $declaredMajorMinorMicroVersion and min required version is $minRequiredOSVersionAsMajorMinorMicro" }

        val actualMinOSVersion = ComparableVersion(minRequiredOSVersionAsMajorMinorMicro)
        val declaredVer = ComparableVersion(declaredMajorMinorMicroVersion)
        // Fails only when some binary needs a newer OS than declared. For example, declared 11.0
        // with binaries needing 11.0 and 12.3 gives a required 12.3, so the 12.3 file is reported.
        if (actualMinOSVersion > declaredVer) {
            // Only files whose own version exceeds the declared one are listed, with paths
            // relative to the bundle root.
            val problemFiles = fileMap.filter { (_, ver) ->
                ComparableVersion(ver.formatLCBuildVersionToString()) > declaredVer }
                    .map { (path, ver) -> path.relativeTo(shell.dir()) to ver }

            throw UserError("Required macOS version mismatch. Your app.mac.info-plist.LSMinimumSystemVersion key is $declaredMajorMinorMicroVersion (possibly set automatically), " +
                    "but there are files that declare in their MachO headers that they require at least $minRequiredOSVersionAsMajorMinorMicro:\n" +
                    problemFiles.bulletedList { "${it.first} (${it.second.formatLCBuildVersionToString()})" })
        }
    }

    // Encoded as xxxx.yy.zz in nibbles.
    private fun ULong.formatLCBuildVersionToString(): String {
        // Decodes the packed value as major in bits 16 and up, then minor and patch one byte each:
        // 0xA0F02 becomes "10.15.2".
        return "${this.shr(0x10)}.${this.and(0xff00uL).shr(0x8)}.${this.and(0xffuL)}"
    }

    /**
     * Calls body once per recognised architecture slice, for both universal and thin binaries.
     * Slices of unknown CPU types are logged and skipped.
     */
    private fun applyToEachMachOArch(file: Path, body: (MachO, CPUArchitecture) -> Unit) {
        val filename = file.absolutePathString()
        check(MacBundle.isMachOFile(file))
        try {
            // The file is first parsed as a universal (fat) binary; the whole stream is closed by
            // use either way.
            RandomAccessFileKaitaiStream(filename).use { input ->
                val fat = MachOFat(input)
                for (arch in fat.fatArchs()) {
                    val cpu = cpuConvert(arch.cputype())
                    if (cpu != null) {
                        // Each slice's embedded Mach-O object is handed to body with its converted
                        // CPU type.
                        body.invoke(arch.`object`(), cpu)
                    } else {
                        Logger.warn("Skipping unknown MachO CPU for version analysis ${arch.cputype()}")
                    }
                }
            }
        } catch (e: KaitaiStream.ValidationNotEqualError) {
            // Not a universal binary, so parse it as a thin Mach-O instead.
            RandomAccessFileKaitaiStream(filename).use { input ->
                val machO = MachO(input)
                // A thin binary has exactly one CPU type, taken from its header.
                val cpu = cpuConvert(machO.header().cputype())
                if (cpu != null) {
                    body.invoke(machO, cpu)
                } else {
                    Logger.warn("Skipping unknown MachO CPU for version analysis ${machO.header().cputype()}")
                }
            }
        }
    }

    /**
     * Walks one bundle and, recursively, its nested bundles. Each binary's requirement is the
     * lowest version among its load commands, and the bundle's requirement is the highest over all
     * binaries and nested bundles. 0 means nothing was found.
     */
    private fun scanMacBundleForMinRequiredOSVersion(bundle: MacBundle, fileMap: MutableMap<Path, ULong>): ULong {
        var minMacOSVersion = 0uL
        for (file in bundle.scanResults.machOFiles) {
            // Stays at ULong.MAX_VALUE when no version load command matched, so binaries without
            // version info do not raise the result.
            var oldestSupportedForThisBinary = ULong.MAX_VALUE
            try {
                applyToEachMachOArch(file) { macho, cpu ->
                    if (cpu != machine.cpu) {
                        // Don't inspect binaries we won't even use in this build.
                        return@applyToEachMachOArch
                    }
                    for (cmd in macho.loadCommands()) {
                        // Only BUILD_VERSION and VERSION_MIN_MACOSX carry a minimum OS version;
                        // all other load commands are skipped by continue.
                        val minVersion = when (cmd.type()) {
                            MachO.LoadCommandType.BUILD_VERSION -> {
                                (cmd.body() as MachO.BuildVersionCommand).minos().toULong()
                            }
                            MachO.LoadCommandType.VERSION_MIN_MACOSX -> {
                                ((cmd.body() as MachO.VersionMinCommand).version()).let {
                                    // Packs the older command's major, minor and release the same
                                    // way as minos, so both sources compare directly as numbers.
                                    it.major().shl(0x10).or(it.minor().shl(0x8)).or(it.release()).toULong()
                                }
                            }
                            else -> continue
                        }
                        Logger.debug { "Min required OS version for $file ($cpu) is ${minVersion.formatLCBuildVersionToString()}" }
                        // Records the version found for this file; a later command in the same
                        // file overwrites it.
                        fileMap[file] = minVersion
                        oldestSupportedForThisBinary = minOf(oldestSupportedForThisBinary, minVersion)
                    }
                }
                if (oldestSupportedForThisBinary != ULong.MAX_VALUE)
                    // The bundle needs at least the newest OS any of its binaries needs.
                    minMacOSVersion = maxOf(minMacOSVersion, oldestSupportedForThisBinary)
            } catch (e: Exception) {
                // A file that fails to parse is logged and ignored rather than failing the build,
                // so it cannot raise the computed minimum.
                Logger.error(e, "Could not scan $file to determine min required macOS version.")
            }
        }
        for (bundle in bundle.scanResults.nestedBundles) {
            minMacOSVersion = maxOf(minMacOSVersion, scanMacBundleForMinRequiredOSVersion(bundle, fileMap))
        }
        Logger.debug { "Min OS version for ${bundle.contentRoot} is ${minMacOSVersion.formatLCBuildVersionToString()}" }
        return minMacOSVersion
    }

    private fun copyElectronLauncher(shell: Shell, dest: Path) {
        // Only called for Electron apps, so electron must be set.
        val electron = checkNotNull(this.electron)
        val base = URI("https://downloads.vendor.example/electron/launchers/")
        val indexURI = base.resolve("versions.txt")
        // The index is a text file with one version per line; any non-200 response fails the
        // check.
        val versions = shell.wgetAsString(indexURI)
        check(versions.statusCode() == 200)
        // Each listed version maps to a path relative to the base URI, for the CPU identifier of
        // this task.
        val map = versions.body().splitToLineList().associate {
            ComparableVersion(it) to "v$it/electron-bootstrap-${cpu.identifier}"
        }
        // The chosen entry pairs the matched version with its relative path, which is resolved
        // against the base URI to give the binary download.
        val bestMatch = selectNearestPreferringGreater(map, ComparableVersion(electron.electronVersion))
        Logger.debug { "Selected binary for Electron version ${bestMatch.first} (user is using ${ComparableVersion(electron.electronVersion)})" }
        val binaryURI = base.resolve(bestMatch.second)
        shell.wget(binaryURI, dest)
    }

    private fun populateElectronApp(shell: Shell): List<Path> {
        // Starts from the Electron distribution, then removes its default icon and default app
        // archive, which the app's own icon and ASAR replace.
        val electron = checkNotNull(this.electron)
        shell.cp(electron.result, ".")
        shell.rm("Contents/Resources/electron.icns")
        shell.rm("Contents/Resources/default_app.asar")

        // Electron launcher program
        copyElectronLauncher(shell, shell.path("Contents/MacOS/${config.displayName}"))

        // Put the config asar in as app.asar.
        shell.cp(baseConfiguredInputs.result, shell.mkdir("Contents/Resources/app"))
        // Builds or moves the app ASAR under Contents/Resources from the configured inputs copied
        // just above.
        moveOrBuildASAR(shell, build, electron.config, "Contents/Resources")

        // Its returned executable list is ignored here; the Contents/MacOS listing at the end is
        // returned instead.
        injectSparkle(shell)

        // Fix Electron Helpers
        for (helper in shell.ls("Contents/Frameworks/Electron Helper*.app")) {
            // For "Electron Helper (GPU).app" this gives base name "Electron Helper (GPU)", helper
            // name "Helper (GPU)" and suffix "GPU".
            val helperBaseName = helper.fileName.toString().removeSuffix(".app")
            val helperName = helperBaseName.removePrefix("Electron ")
            val helperSuffix = helperName.removeSurrounding("Helper (", ")")
            // The helper executable is renamed to "<displayName> Helper (GPU)" so it matches the
            // CFBundleExecutable written into its Info.plist below.
            shell.mv("Contents/Frameworks/${helper.fileName}/Contents/MacOS/${helperBaseName}", "Contents/Frameworks/${helper.fileName}/Contents/MacOS/${config.displayName} $helperName")
            val infoPList = shell.path("Contents/Frameworks/${helper.fileName}/Contents/Info.plist")
            // The three keys are rewritten so the helper carries the app's name and a bundle
            // identifier under the app's reverse-DNS name, such as "<rdnsName>.ElectronHelperGPU".
            val fixedEntries = plistToConfigValue(infoPList)
                .withValue("CFBundleExecutable", ConfigValueFactory.fromAnyRef("${config.displayName} $helperName"))
                .withValue("CFBundleName", ConfigValueFactory.fromAnyRef("${config.displayName} $helperName"))
                .withValue(
                    "CFBundleIdentifier",
                    ConfigValueFactory.fromAnyRef("${config.rdnsName}.ElectronHelper$helperSuffix")
                )
            shell.write(infoPList, ConfigAsPList.asApplePList(fixedEntries, 4))
            // The helper bundle directory is renamed last, because the paths above still use its
            // old name.
            shell.mv("Contents/Frameworks/${helper.fileName}", "Contents/Frameworks/${config.displayName} ${helperName}.app")
        }

        return shell.ls("Contents/MacOS")
    }

    private fun populateNativeApp(shell: Shell): List<Path> {
        // Native apps are taken as a prebuilt bundle from the configured inputs; only the dylib
        // injection is added.
        shell.cp(baseConfiguredInputs.result, ".")
        return injectSparkle(shell)
    }

    private fun Path.getExeNames(): MutableList<Path> {
        val contentsMacOS = resolve("Contents").resolve("MacOS")
        // Throws a user-facing error if Contents/MacOS is missing; the list is mutable so the
        // caller can reorder it.
        val res = verifyExists(contentsMacOS, "a macOS bundle requires a Contents/MacOS directory.")
        check(res.isDirectory())
        return res.listDirectoryEntries().toMutableList()
    }

    /**
     * Cached results and fresh builds both keep the bundle under an "app" subdirectory, matching
     * where build() lays it out.
     */
    override fun getRootFromCacheEntry(cacheEntry: Path) = cacheEntry.resolve("app")

    override val pathToGet: Path get() = super.pathToGet.resolve("app")

    override fun getEntryPointFromRoot(root: Path): Path {
        // Relies on the Info.plist written by writeAppInfoPList, so the entry point is the
        // CFBundleExecutable chosen during layout.
        val contentsDir = verifyIsExistingDirectory(root.resolve(config.appFolderName).resolve("Contents"))
        val contentsMacOS = contentsDir.resolve("MacOS")
        val executableName = plistToConfigValue(contentsDir.resolve("Info.plist")).toConfig().getString("CFBundleExecutable")
        return contentsMacOS.resolve(executableName)
    }

    private fun injectSparkle(shell: Shell): List<Path> {
        // Creates Frameworks if absent so the dylib can be copied even when the input bundle had
        // none.
        shell.mkdir("Contents/Frameworks")

        // Copy libconveyor into the bundle.
        val dylib = shell.path("Contents/Frameworks/libconveyor.dylib")
        // The dylib resource is chosen by CPU name, so each architecture's bundle gets its own
        // copy.
        copyResourceTo(shell.javaClass, "/launchers/mac/${cpu.toString().lowercase()}/libconveyor", dylib)
        dylib.deobfuscateBinary()

        // ...and inject it into the executables that use Cocoa.
        val exes = shell.dir().getExeNames()
        // The executable named after displayName is moved to the front so it becomes
        // CFBundleExecutable. For example, [Helper, MyApp] becomes [MyApp, Helper]; an index of 0
        // or -1 leaves the order alone.
        val mainExe = exes.indexOfFirst { it.fileName.toString() == config.displayName }
        if (mainExe > 0) {
            // Put the main executable first.
            exes.add(0, exes.removeAt(mainExe))
        }
        // When the config turns injection off, the dylib is still copied, but no executable is
        // changed.
        if (config.injectSparkleLoader) {
            for (exe in exes) {
                if (!shouldSkipInjection(exe)) {
                    Logger.info { "${exe.fileName} uses Cocoa, injecting libconveyor" }
                    // The load path is relative to the executable, so the bundle still works
                    // wherever it is installed.
                    injectMacDylib(exe, "@executable_path/../Frameworks/libconveyor.dylib", removePaths = false)
                } else {
                    Logger.info { "Skipping ${exe.fileName} for libconveyor injection, as it either doesn't use Cocoa/AppKit or it already uses Sparkle." }
                }
            }
        }
        return exes
    }

    private fun shouldSkipInjection(exe: Path): Boolean {
        // Returns true, meaning skip, only when no architecture slice links a GUI library; parse
        // failures deliberately fall back to injecting.
        return try {
            var hasGUILibraries = false
            applyToEachMachOArch(exe) { macho, _ ->
                if (searchMachOForGUILibraries(macho, exe))
                    hasGUILibraries = true
            }
            !hasGUILibraries
        } catch (e: Exception) {
            Logger.error(e, "Mach-O parse failure in $exe")
            PrintUtils.warnOnce("Could not determine if ${exe.fileName} uses Cocoa due to Mach-O parsing failure. Assuming it does!")
            false // Assume we should inject.
        }
    }

    /**
     * Looks only at LOAD_DYLIB and LOAD_WEAK_DYLIB commands. Names ending in AppKit, Cocoa or
     * "Electron Framework" count as GUI, and any Sparkle reference returns false at once for this
     * slice.
     */
    private fun searchMachOForGUILibraries(macho: MachO, exe: Path): Boolean {
        var hasGUILibraries = false
        for (cmd in macho.loadCommands()) {
            if (cmd.type() == MachO.LoadCommandType.LOAD_DYLIB ||
                    cmd.type() == MachO.LoadCommandType.LOAD_WEAK_DYLIB) {
                val body = cmd.body() as MachO.DylibCommand
                val name = body.name()
                Logger.trace { "$exe: load $name" }
                if (name.endsWith("AppKit") || name.endsWith("Cocoa") || name.endsWith("Electron Framework")) {
                    hasGUILibraries = true
                }
                // Consider the app already configured.
                if (name.contains("Sparkle")) {
                    return false
                }
            }
        }
        return hasGUILibraries
    }

    private fun maybeSign(shell: Shell) {
        if (willSign()) {
            // Signs the whole bundle directory; the "attrs" directory is created beside "app" and
            // handed to the signer.
            signer.signBundle(with(shell) { dir() / "app" / config.appFolderName }, shell.mkdir("attrs"), progressTracker)
        } else if (cpu == CPUArchitectures.AARCH64) {
            // Mirrors taskUnavailability at build time: AARCH64 builds cannot proceed unsigned,
            // whether signing is off or no key is present.
            throw UserError("No Developer ID signing certificate or signing disabled. Apple Silicon refuses to run unsigned apps so signing is mandatory.")
        }
    }

    private fun willSign(): Boolean {
        // Signing needs both the config request and an available code signing key.
        return config.signingRequested && keys.codeSigningKey != null
    }

    private fun correctPermissionsAndXAttrs(appFolder: Path) {
        val shell = Shell.at(appFolder)

        shell.chmod(appFolder, "u+rw,g-w", "g-w,o-w")

        val contentsMacOS = shell.path("Contents/MacOS/")
        // Every file in Contents/MacOS is given mode 755 so each launcher is executable.
        for (file in contentsMacOS.listDirectoryEntries()) {
            shell.chmod(file, "755", "")
        }
    }

    internal fun writeAppInfoPList(shell: Shell, exeName: String) {
        // Starts from the Info.plist task's result and only sets CFBundleExecutable, since the
        // executable name is known only after layout.
        val infoPList = (infoPlistTask.result as ConfigObject)
            .withValue("CFBundleExecutable", ConfigValueFactory.fromAnyRef(exeName))

        shell.write("Info.plist", ConfigAsPList.asApplePList(infoPList, 4))
    }

    internal fun generatePkgInfo(shell: Shell) {
        shell.path("PkgInfo").writeText("APPL????")
    }

    private fun populateJVMApp(shell: Shell): List<Path> {
        // This local config is the enhanced JVM config; the mac settings must be reached as
        // this.config while it is in scope.
        val config = jvmHelper.getEnhancedConfig()
        // One base launcher is copied per entry point; aggressiveUpdates is on only in AGGRESSIVE
        // update mode, and willSign() is passed through to it.
        val baseLauncher = JVMLauncher("", machine, config.gui, willSign(),
                aggressiveUpdates = (this.config.updateMode == AppConfig.UpdatesMode.AGGRESSIVE))
        // The GUI launcher falls back to the display name when the GUI config gives no exe name.
        val guiExeName = config.gui.exeName ?: this.config.displayName
        val guiLauncher = baseLauncher.copy(launcherName = guiExeName)
        // macOS bundles need a GUI entry point with a main class; CLI-only apps are told to reuse
        // their entry point as GUI.
        UserError.verifyNotNull(guiLauncher.jvmConfig.mainClass, "Your application must have a GUI entry point for macOS. If your app is CLI only, try setting its entry point as the GUI entry point anyway.")
        // Every CLI entry point must name its executable, or checkNotNull fails.
        val cliLaunchers = config.cli.map { baseLauncher.copy(launcherName = checkNotNull(it.exeName), jvmConfig = it) }

        // The launcher, resource and runtime paths are relative to Contents, where jvmHelper.build
        // is run below.
        val options = JVMAppTaskHelper.Options(
            Path("MacOS"),
            Path("Resources"),
            Path("runtime"),
            guiLauncher = guiLauncher,
            cliLaunchers = cliLaunchers,
            pathToJavaHome = Path("Contents", "Home")
        )

        // Returns the GUI launcher first, then CLI launchers, so the GUI launcher becomes
        // CFBundleExecutable.
        return shell.cd("Contents") {
            // Lay out the files in the right places.
            jvmHelper.build(shell.dir(), options, shell.progressTracker)

            // Delete unwanted files from the runtime.
            shell.cd("runtime/Contents/Home") { trimJvmRuntime(this@MacAppTask, shell) }

            (listOf(guiLauncher.launcherName) + cliLaunchers.map { it.launcherName }).map { with(shell) { dir() / options.launcherPath / it } }
        }
    }

    /**
     * Only x86_64 and ARM64 are mapped; any other CPU type returns null, and callers skip it with
     * a warning.
     */
    private fun cpuConvert(cpu: MachO.CpuType): CPUArchitecture? {
        return when (cpu) {
            MachO.CpuType.X86_64 -> CPUArchitectures.AMD64
            MachO.CpuType.ARM64 -> CPUArchitectures.AARCH64
            else -> null
        }
    }
}
