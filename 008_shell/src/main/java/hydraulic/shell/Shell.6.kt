package hydraulic.shell

import dev.hydraulic.progress.api.ProgressReport
import hydraulic.kotlin.utils.verifyExists
import hydraulic.shell.impl.whichImpl
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.os.CurrentOperatingSystem
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.nio.ByteBuffer
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.UserDefinedFileAttributeView
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer
import kotlin.io.buffered
import kotlin.io.path.div
import kotlin.io.path.fileAttributesView
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import org.apache.sshd.client.session.ClientSession
import org.tinylog.Level
import org.tinylog.kotlin.Logger

class Shell private constructor(
	initialWorkingDirectory: Path,
	private val sshClient: ClientSession?
) : AutoCloseable, ProgressReport.Trackable {
	inner class ExtractOptions {
		/**
		 * Options for remapping values in a TAR file during copy to the destination.
		 */
		var remapSpec: RemapSpec? = null

		/**
		 * If true, transparently remove a single root directory from the archive, e.g. if
		 * an archive is structured like "org.project-1.11.1/dir1/dir2/file"
		 * this will strip "org.project-1.11.1/" to produce "dir1/dir2/file" in the destination
		 */
		var skipSingleRoot = false

		internal fun duplicate(): ExtractOptions {
			val o = ExtractOptions()
			o.remapSpec = remapSpec
			o.skipSingleRoot = skipSingleRoot
			return o
		}
	}

	enum class HardLinkDiskUsageMode {
		INCLUDED, // Hard links are counted towards the disk usage every time they're encountered
		IGNORED, // Hard links are ignored, and will not be counted towards the disk usage
		ONCE, // Hard links are counted only once
	}

	val ENV: MutableMap<String, String> = HashMap()
	private var dir: Path = initialWorkingDirectory
	private var loggingLevel: Level = getLoggingLevel()
	private var autoCreateDirectoriesOnChange = true
	private var symLinkFollowing = SymlinkFollowing.WHEN_ARGUMENT_IS_SYMLINKED
	private var progressTracker: ProgressReport.Tracker = EmptyTracker

	private var runOptions = RunOptions()
	private var wgetOptions = WgetOptions()
	private var copyOptions = CopyOptions()
	private var extractOptions: ExtractOptions = ExtractOptions()
	private var diffOptions: DiffOptions = DiffOptions()
	private var tarOptions: TarOptions = TarOptions()
	private var findOptions: FindOptions = FindOptions()

	private var lastHttpClient: HttpClient? = null
	private val toDelete = ArrayList<Path>()

	fun xattr(path: Path, name: String): String? {
		val attrs = path.fileAttributesView<UserDefinedFileAttributeView>()
		return try {
			val size = attrs.size(name)
			val buffer = ByteBuffer.allocate(size)
			attrs.read(name, buffer)
			buffer.flip()
			Charsets.UTF_8.decode(buffer).toString()
		} catch (ex: FileSystemException) {
			if (xattrs(path).contains(name))
				throw ex
			null
		} catch (ex: IllegalArgumentException) {
			if (ex.message?.contains("is not set") == true) {
				null
			} else {
				throw ex
			}
		}
	}

	fun xattrs(path: Path): List<String> {
		return path.fileAttributesView<UserDefinedFileAttributeView>().list()
	}

	fun xattr(path: String, name: String): String? = xattr(path(path), name)
	fun xattrs(path: String): List<String> = xattrs(path(path))
	fun xattr(path: String, name: String, value: String?) = xattr(path(path), name, value)

	fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
	fun base64(base64: String): ByteArray = Base64.getDecoder().decode(base64)
	fun base64(from: Path): InputStream = Base64.getDecoder().wrap(path(from).inputStream().buffered())

	fun parallelWalk(path: Path, operation: Consumer<Path>) {
		verifyExists(path)
		val path = dir / path
		if (!path.isDirectory()) {
			operation.accept(path)
			return
		}
		val pending = AtomicInteger(0)
		val processed = AtomicInteger(0)

		// Lists a directory asynchronously, recursing into subdirectories and applying the operation to every other entry.
		fun processDir(directory: Path): CompletableFuture<Void> {
			pending.incrementAndGet()
			return CompletableFuture.supplyAsync { directory.listDirectoryEntries() }
				.thenCompose { children ->
					val futures = children.map { child ->
						if (child.isDirectory()) {
							processDir(child)
						} else {
							CompletableFuture.runAsync {
								operation.accept(child)
								processed.incrementAndGet()
							}
						}
					}
					CompletableFuture.allOf(*futures.toTypedArray())
				}
				.whenComplete { _, _ -> pending.decrementAndGet() }
		}

		val completed = processDir(path)
		while (true) {
			try {
				completed.get(1L, TimeUnit.SECONDS)
				break
			} catch (ex: TimeoutException) {
				val pendingCount = pending.get()
				val processedCount = processed.get()
				Logger.debug { "Walking: $pendingCount directories pending, $processedCount entries processed" }
			}
		}
	}

	fun exists(path: String): Boolean {
		return Files.exists(path(path))
	}
	fun exists(path: Path): Boolean {
		return Files.exists(path(path))
	}

	@Throws(ExtendedNoSuchFileException::class)
	fun assertExists(path: Path, requiredBecause: String? = null): Path {
		return verifyExists(path(path), requiredBecause)
	}
	@Throws(ExtendedNoSuchFileException::class)
	fun assertExists(path: String, requiredBecause: String? = null): Path {
		return verifyExists(path(path), requiredBecause)
	}

	fun open(url: URI) = open(url.toString())
	fun open(path: Path) = open(path.toUri())

	fun open(what: String) {
		if (sshClient != null) TODO("Opening a remote file isn't currently implemented, sorry.")
		when {
			CurrentOperatingSystem.isRunningOnMac() -> "open \"$what\" >return:string".invoke() as String
			CurrentOperatingSystem.isRunningOnLinux() -> "xdg-open \"$what\" >return:string".invoke() as String
			CurrentOperatingSystem.isRunningOnWindows() -> "start \"$what\" >return:string".invoke() as String
			else -> TODO("Current OS not implemented.")
		}
	}

	/**
	 * Run something on another SSH-enabled host with its own SSH client. Rejects cyclic
	 * SSH right now (i.e. calling [ssh] on another [Shell] with  an existing [ssh] is not supported).
	 */
	fun <T> ssh(target: String, block: Shell.() -> T): T = ssh(target).use { block(it) }

	/**
	 * Obtain a remote [Shell] without any implicit closing method. See [ssh]
	 * for the supported parameters.
	 */
	fun ssh(target: String): Shell = if (sshClient == null) {
		val progressTracker = this.progressTracker
		at("ssh://$target").apply {
			trackProgressWith(progressTracker)
		}
	} else {
		TODO("SSHing to another host whilst already SSH'd into a host isn't supported (we won't build chains of tunnelled sessions right now). Use `Shell.at` if you want a remote shell in this context.")
	}

	/**
	 * Get a subshell which starts at the current working directory and inherits
	 * the same settings. Changes made in the subshell to its working directory, options
	 * or environment variables do not carry back to this one, and changes made here
	 * after this point are not reflected in the subshell either.
	 */
	fun subshell(): Shell {
		return Shell(dir, sshClient).also { r ->
			r.loggingLevel = loggingLevel
			r.autoCreateDirectoriesOnChange = autoCreateDirectoriesOnChange
			r.symLinkFollowing = symLinkFollowing
			r.progressTracker = progressTracker

			r.runOptions = runOptions.duplicate()
			r.copyOptions = copyOptions.duplicate()
			r.diffOptions = diffOptions.duplicate()
			r.extractOptions = extractOptions.duplicate()
			r.findOptions = findOptions.duplicate()
			r.tarOptions = tarOptions.duplicate()
			r.wgetOptions = wgetOptions.duplicate()

			r.lastHttpClient = lastHttpClient

			r.ENV.clear()
			r.ENV.putAll(ENV)
		}
	}

	/**
	 * Runs the [block] with the [Shell] returned by [subshell].
	 */
	fun <T> subshell(block: Shell.() -> T): T {
		return subshell().use(block)
	}

	/**
	 * Find an executable on the PATH or absolutely resolve a shell.
	 *
	 * Returns a list of paths it found.
	 */
	fun which(cmd: String): List<Path> {
		return whichImpl(this, cmd)
	}

	override fun close() {
		sshClient?.close(false)
		toDelete.forEach { rm(it) }
	}
}
