package hydraulic.shell

import com.github.fge.filesystem.MorePaths
import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.IgnoreProgress
import hydraulic.kotlin.utils.intSystemProperty
import hydraulic.kotlin.utils.longSystemProperty
import hydraulic.shell.impl.execProcessor
import hydraulic.utils.os.OperatingSystemPaths
import java.io.File
import java.net.InetSocketAddress
import java.net.http.HttpClient
import java.nio.file.FileSystems
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.Callable
import kotlin.io.path.absolutePathString
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.readSymbolicLink
import org.apache.sshd.client.SshClient
import org.apache.sshd.client.session.ClientSession
import org.tinylog.Level
import org.tinylog.configuration.Configuration
import org.tinylog.format.AdvancedMessageFormatter
import org.tinylog.provider.LoggingProvider
import org.tinylog.provider.ProviderRegistry

class Shell private constructor(initialWorkingDirectory: Path, internal val sshClient: ClientSession?) : AutoCloseable, ProgressReport.Trackable {

	inner class CopyOptions {
		var remapSpec: RemapSpec? = null

		/**
		 * As an inner class, the copy is bound to the same Shell instance.
		 */
		internal fun duplicate() = CopyOptions().also { options ->
			options.remapSpec = remapSpec
		}
	}

	inner class DiffOptions {
		var contextSize: Int = 5

		internal fun duplicate() = DiffOptions().also { options ->
			options.contextSize = contextSize
		}
	}

	inner class ExtractOptions {
		var remapSpec: RemapSpec? = null
		var skipSingleRoot: Boolean = false

		internal fun duplicate() = ExtractOptions().also { options ->
			options.remapSpec = remapSpec
			options.skipSingleRoot = skipSingleRoot
		}
	}

	inner class FindOptions {
		var includeHidden: Boolean = false
		var includeDirectories: Boolean = false

		internal fun duplicate() = FindOptions().also { options ->
			options.includeHidden = includeHidden
			options.includeDirectories = includeDirectories
		}
	}

	enum class SymlinkFollowing { NEVER_FOLLOW, FOLLOW_ARGUMENTS, FOLLOW_EXTERNAL, ALWAYS_FOLLOW }

	inner class ZipOptions {
		var compressionLevel: CompressionLevel = CompressionLevel.STANDARD

		internal fun duplicate() = ZipOptions().also { options ->
			options.compressionLevel = compressionLevel
		}
	}

	var loggingLevel: Level = Level.TRACE
	var autoCreateDirectoriesOnChange = true

	@get:JvmName("dir")
	var dir: Path = initialWorkingDirectory.toAbsolutePath()
		private set
	var symLinkFollowing = SymlinkFollowing.FOLLOW_ARGUMENTS
	var progressTracker: ProgressReport.Tracker = IgnoreProgress
		private set
	/**
	 * This is a copy of the process environment taken at construction. Edits here never change the
	 * JVM's own environment.
	 */
	val ENV: MutableMap<String, String> = HashMap(System.getenv())

	var runOptions = RunOptions()
		private set

	@get:Suppress("SpellCheckingInspection")
	var wgetOptions = WgetOptions()
		private set

	var extractOptions = ExtractOptions()
		private set

	var copyOptions = CopyOptions()
		private set

	var tarOptions = TarOptions()
		private set

	var zipOptions = ZipOptions()
		private set

	var findOptions = FindOptions()
		private set

	var diffOptions = DiffOptions()
		private set

	internal var lastHttpClient: HttpClient? = null

	init {
		sshClient?.let { session -> log("Connected to ${session.username}@${(session.remoteAddress as InetSocketAddress).hostName}") }
	}

	var PATH: List<Path>
		get() = ENV["PATH"]?.let { it.split(File.pathSeparatorChar).map { Paths.get(it) } } ?: emptyList()
		set(pathList) {
			// An empty list is rejected, so PATH is never set to an empty string.
			require(pathList.isNotEmpty())
			ENV["PATH"] = pathList.joinToString(File.pathSeparator)
		}

	private val toDelete = ArrayList<Path>()

	operator fun Path.div(other: Path): Path = MorePaths.resolve(this, other)
	operator fun Path.div(other: String): Path = this.resolve(other)

	private fun logAtLevel(level: Level, msg: String, objs: Array<out Any>) {
		if (level == Level.OFF) return
		// Relative Path arguments are logged against the current dir, so the log shows the
		// location actually used.
		val filteredArgs = objs.map {
			if  (it is Path)
				if (it.isAbsolute) "$it"
				else "${dir / it}"
			else
				it
		}
		// Messages are logged under the "SHELL" tag.
		loggingProvider.log(3, "SHELL", level, null, loggingFormatter, msg, *filteredArgs.toTypedArray())
	}

	internal fun log(msg: String, vararg objs: Any) {
		logAtLevel(loggingLevel, msg, objs)
	}

	internal fun logVerbose(msg: String, vararg objs: Any) {
		logAtLevel(Level.TRACE, msg, objs)
	}

	// `path()` operates similarly to the normal `Path(a, b, c, ...)` constructor, but also accounts of the shell's working directory if it uses relative addressing.
	fun path(relative: String): Path {
		if (relative.isBlank()) return dir // a blank string resolves to the current directory.
		val sep = dir.fileSystem.separator
		@Suppress("NAME_SHADOWING")
		var relative = relative.replace("/", sep)
		// Indexing is in range because blank input already returned above.
		if (relative[0] == '~') {
			// Over SSH the remote home is taken to be /home/<username>.
			val home = if (sshClient != null) "/home/${sshClient.username}" else OperatingSystemPaths.home.toString()
			relative = when (relative.length) {
				1 -> home

				else -> if (relative[1] == '/' || relative[1] == '\\') {
					// For example "~/src" becomes home + "/src".
					home + relative.drop(1)
				} else throw IllegalArgumentException("~username syntax to locate named home directories isn't currently supported, sorry.")
			}
		}
		// If relative is absolute, resolving against dir yields relative itself.
		val normalized = (dir / relative).normalize()
		return maybeFollowSymlinks(normalized)
	}

	// Like path(String), but absolute paths are kept as they are.
	private fun path(path: Path): Path {
		val result = if (path.isAbsolute) path else dir / path
		return maybeFollowSymlinks(result.normalize())
	}

	// Resolves a chain of symlinks when symLinkFollowing allows it.
	internal fun maybeFollowSymlinks(path: Path): Path {
		var result = path
		// Relies on the enum's declaration order: every value from FOLLOW_ARGUMENTS onward follows
		// links here, so reordering SymlinkFollowing changes which settings resolve them.
		if (symLinkFollowing >= SymlinkFollowing.FOLLOW_ARGUMENTS)
			while (result.isSymbolicLink())
				// A relative link target is resolved against the link's own directory, not the
				// shell's; an absolute target replaces the path entirely. The loop runs until the
				// result is no longer a link.
				result = (result.parent / result.readSymbolicLink()).normalize()
		return result
	}

	val home: Path
		get() {
			// Off the default filesystem this is the shared "/home" directory, not a per-user
			// home.
			return if (dir.fileSystem == FileSystems.getDefault()) {
				val home = System.getProperty("user.home")
				Paths.get(home)
			} else {
				(dir / "/home")
			}
		}

	override fun trackProgressWith(tracker: ProgressReport.Tracker): Shell {
		progressTracker = tracker
		return this
	}

	/**
	 * Executes this command line, handing [redirectObjects] to the process runner.
	 */
	@Throws(SubprocessFailed::class)
	operator fun String.invoke(vararg redirectObjects: Any): Any? {
		return execProcessor(this@Shell, sshClient, this, *redirectObjects)
	}

	operator fun Path.invoke(vararg redirectObjects: Any): Any? {
		return execProcessor(this@Shell, sshClient, this.absolutePathString(), *redirectObjects)
	}

	@Suppress("UNCHECKED_CAST")
	inline fun <reified T> String.exec(vararg redirectObjects: Any): T {
		return when (T::class) {
			// trimEnd keeps exactly one space before the appended ">return:" directive. The "as T"
			// cast below is unchecked, so List element types are not verified.
			String::class -> "${trimEnd()} >return:string"(*redirectObjects)
			List::class -> "${trimEnd()} >return:lines"(*redirectObjects)
			ByteArray::class -> "${trimEnd()} >return:bytes"(*redirectObjects)
			Unit::class -> {
				// Unit runs the command without a return directive and discards its result.
				this(*redirectObjects)
				Unit
			}
			else -> throw IllegalArgumentException("Type argument T must be String, List, ByteArray or Unit.")
		} as T
	}

	fun <T> cd(directory: Path, andCreate: Boolean = autoCreateDirectoriesOnChange, block: Callable<T>): T {
		val oldDir = dir
		cd(directory, andCreate)
		// The finally block restores dir even when the block throws. Any directory created on
		// entry is left in place.
		try {
			return block.call()
		} finally {
			dir = oldDir
		}
	}

	fun <T> cd(directory: Path, andCreate: Boolean = autoCreateDirectoriesOnChange, block: () -> T): T {
		val oldDir = dir
		cd(directory, andCreate)
		try {
			return block()
		} finally {
			dir = oldDir
		}
	}

	fun <T> cd(directory: String, andCreate: Boolean = autoCreateDirectoriesOnChange, block: () -> T): T {
		return cd(path(directory), andCreate, block)
	}

	companion object {

		const val FINGERPRINT_METADATA = "fingerprint-metadata"
		const val FINGERPRINT = "fingerprint"

		private val loggingProvider: LoggingProvider = ProviderRegistry.getLoggingProvider()

		private val loggingFormatter = AdvancedMessageFormatter(Configuration.getLocale(), Configuration.isEscapingEnabled())

		private var fileSummaryLength by intSystemProperty(2048)

		private val recognizedSSHProtocols = arrayOf("ssh", "sshfs", "sftp")

		private val sshClient: SshClient by lazy<SshClient> { sshClientInitializer() }
		private var sshConnectTimeoutProperty by longSystemProperty(30L)
	}
}
