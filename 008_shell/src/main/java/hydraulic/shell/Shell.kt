package hydraulic.shell

import com.github.difflib.DiffUtils
import com.github.difflib.UnifiedDiffUtils
import com.github.difflib.algorithm.DiffAlgorithmListener
import com.github.fge.filesystem.MoreFiles
import com.github.fge.filesystem.MorePaths
import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.IgnoreProgress
import hydraulic.kotlin.utils.intSystemProperty
import hydraulic.kotlin.utils.longSystemProperty
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.splitToLineList
import hydraulic.kotlin.utils.text.truncate
import hydraulic.kotlin.utils.verifyExists
import hydraulic.shell.impl.archiveImpl
import hydraulic.shell.impl.chmodImpl
import hydraulic.shell.impl.cpImpl
import hydraulic.shell.impl.doesSymlinkPointOutsideRoot
import hydraulic.shell.impl.execProcessor
import hydraulic.shell.impl.extractImpl
import hydraulic.shell.impl.getPosixMode
import hydraulic.shell.impl.getPosixModeOrNull
import hydraulic.shell.impl.hashImpl
import hydraulic.shell.impl.makeHTTPRequest
import hydraulic.shell.impl.tarImpl
import hydraulic.shell.impl.treeImpl
import hydraulic.shell.impl.wgetImpl
import hydraulic.shell.impl.whichImpl
import hydraulic.shell.impl.zipImpl
import hydraulic.utils.error.ExtendedNoSuchFileException
import hydraulic.utils.hashing.fingerprint
import hydraulic.utils.os.CurrentOperatingSystem
import hydraulic.utils.os.OperatingSystemPaths
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.CookieHandler
import java.net.CookieManager
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.nio.file.AccessDeniedException
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.FileSystemException
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.DosFileAttributeView
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.attribute.UserDefinedFileAttributeView
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.HashMap
import java.util.LinkedList
import java.util.Random
import java.util.SortedSet
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer
import java.util.function.Function
import kotlin.io.buffered
import kotlin.io.path.absolute
import kotlin.io.path.absolutePathString
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteExisting
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.fileAttributesView
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory
import kotlin.io.path.isHidden
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.notExists
import kotlin.io.path.pathString
import kotlin.io.path.readLines
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.io.use
import kotlin.text.Charsets
import kotlin.text.MatchResult
import kotlin.text.Regex
import kotlin.text.RegexOption
import org.apache.sshd.client.SshClient
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.common.SshException
import org.apache.sshd.sftp.client.fs.SftpFileSystemProvider
import org.apache.sshd.sftp.common.SftpConstants
import org.apache.sshd.sftp.common.SftpException
import org.eclipse.collections.impl.set.mutable.primitive.LongHashSet
import org.tinylog.Level
import org.tinylog.configuration.Configuration
import org.tinylog.format.AdvancedMessageFormatter
import org.tinylog.kotlin.Logger
import org.tinylog.provider.LoggingProvider
import org.tinylog.provider.ProviderRegistry

class Shell private constructor(initialWorkingDirectory: Path, internal val sshSession: ClientSession?) : AutoCloseable, ProgressReport.Trackable {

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

	inner class FindOptions {
		var includeHidden: Boolean = false
		var includeDirectories: Boolean = false

		internal fun duplicate() = FindOptions().also { options ->
			options.includeHidden = includeHidden
			options.includeDirectories = includeDirectories
		}
	}

	enum class SymlinkFollowing {
		/** Symlinks discovered in the file tree are never followed */
		NEVER_FOLLOW,
		/** The paths passed to the method are followed/dereferenced if they are symlinks. Symlinks down the tree are not followed. */
		FOLLOW_ARGUMENTS,
		/** Allows specified symlinks to be followed, except symlinks with targets inside the root directory */
		FOLLOW_EXTERNAL,
		/** Any encountered symlinks are always followed */
		ALWAYS_FOLLOW
	}

	inner class ZipOptions {
		var compressionLevel: CompressionLevel = CompressionLevel.STANDARD

		internal fun duplicate() = ZipOptions().also { options ->
			options.compressionLevel = compressionLevel
		}
	}

	enum class HardLinkDiskUsageMode {
		/** Include every file in the disk usage sum, even if a file is hard linked */
		INCLUDED,
		/** Exclude any and all hard links from the disk usage calculation */
		IGNORED,
		/**
		 * Include each hard link group in the disk usage sum, even if the file is part of the input set.
		 *
		 * This means the command gives the same answer regardless of what input files or directories are provided.
		 */
		ONCE
	}

	enum class CompressionLevel {
		NONE,
		STANDARD
	}

	inner class RunOptions {
		/**
		 * The default comes from a system property, falling back to 1000. It is read separately
		 * for each RunOptions instance.
		 */
		private val errorLinesProperty by intSystemProperty(1000)
		var ignoreExitCodes: Boolean = false

		/** The amount of lines from the most recent output or error to report when an exception is thrown */
		var errorLinesToSave: Int = errorLinesProperty
		/**
		 * Long.MAX_VALUE milliseconds, so by default a run has no practical time limit.
		 */
		var timeout: Duration = Duration.ofMillis(Long.MAX_VALUE)
		/**
		 * By default the JVM system environment is copied to the new process, if the new process is a JVM process.
		 *
		 * Set this value to `false` to disable this behaviour.
		 */
		var runInJVM: Boolean = true
		/** If true, this command invocation will log a warning if it fails. */
		var logWarningOnFailure: Boolean = false
		/**
		 * Every option must be copied here. A field left out silently falls back to its default in
		 * the copy.
		 */
		internal fun duplicate() = RunOptions().also {
			it.ignoreExitCodes = ignoreExitCodes
			it.errorLinesToSave = errorLinesToSave
			it.timeout = timeout
			it.runInJVM = runInJVM
			it.logWarningOnFailure = logWarningOnFailure
		}
	}

	inner class TarOptions {
		var rootDirectory: String? = null
		var userID: Long? = null
		var groupID: Long? = null
		var userName: String? = null
		var groupName: String? = null
		var mtime: Instant? = null
		internal fun duplicate() = TarOptions().also {
			it.rootDirectory = rootDirectory
			it.userID = userID
			it.groupID = groupID
			it.userName = userName
			it.groupName = groupName
			it.mtime = mtime
		}
	}

	inner class WgetOptions {
		/** If true, failure logs for the HTTP request will be saved to disk rather than deleted */
		var saveErrors: Boolean = false
		/**
		 * Uses the first space-separated token of the launch command. Falls back to "HShell" when
		 * the property is absent.
		 */
		var userAgent: String = System.getProperty("sun.java.command")?.split(' ')?.firstOrNull() ?: "HShell"
		/**
		 * Padding space to make sure is available on disk before downloading a file.
		 *
		 * If `content-length` is set by the server, this will be added to it, otherwise it is used alone. If the system does not have this amount of free space, an exception is thrown.
		 *
		 * To disable disk space checking, set this value to `0`
		 */
		var diskSpacePaddingBytes: Long = 10 * 1024 * 1024
		var connectTimeoutSeconds: Int = 10
			set(value) {
				// Every assignment resets the last HTTP client, even one with an unchanged value.
				// That includes the assignment made by duplicate().
				lastHttpClient = null
				field = value
			}

		/** The [CookieHandler] that runs download. Defaults to `CookieManager.getDefault() ?: CookieManager()` */
		var cookieHandler: CookieHandler = CookieManager.getDefault() ?: CookieManager()
			set(value) {
				lastHttpClient = null
				field = value
			}
		var headers: MutableMap<String, String> = HashMap()
		/** The copy belongs to [shell], so changing its timeout or cookies resets that shell's HTTP client. */
		internal fun duplicate(shell: Shell) = shell.WgetOptions().also {
			it.saveErrors = saveErrors
			it.userAgent = userAgent
			it.diskSpacePaddingBytes = diskSpacePaddingBytes
			it.connectTimeoutSeconds = connectTimeoutSeconds
			it.cookieHandler = cookieHandler
			// Headers are copied into a new map so edits to a duplicate don't reach this one. The
			// cookie handler is shared by reference.
			it.headers = HashMap(headers)
		}
	}

	class HttpException(val statusCode: Int, val url: URI) : RuntimeException("HTTP server returned $statusCode for $url")

	class NoSuchMarkException(val name: String, val path: Path) : RuntimeException("No mark with the name '$name' was found on $path")

	enum class MarkType {
		METADATA,
		CONTENT
	}

	/**
	 * Combined with `or`, the first annotator that returns non-null wins. Later ones are only
	 * asked when earlier ones return null.
	 */
	fun interface TreeAnnotator {
		fun annotate(path: Path): String?
		infix fun or(other: TreeAnnotator) = TreeAnnotator {
			annotate(it) ?: other.annotate(it)
		}
	}

	private object NothingTreeAnnotator : TreeAnnotator {
		override fun annotate(path: Path): String? = null
	}

	private object PosixTreeAnnotator : TreeAnnotator {
		override fun annotate(path: Path): String? {
			// A symlink is described by its target text and is never followed. Other paths yield
			// null when no POSIX mode is available.
			return if (path.isSymbolicLink()) {
				path.readSymbolicLink().toString()
			} else {
				getPosixModeOrNull(path, followLinks = false)?.let { PosixFilePermissions.toString(it) }
			}
		}
	}

	/**
	 * Joins the non-null tags with '/', so a regular file gives something like
	 * "rw-r--r--/size:42/time:<mtime>". A symlink gives only its target path.
	 */
	private object MetadataTreeAnnotator : TreeAnnotator {
		override fun annotate(path: Path): String {
			val tags = LinkedList<String>()
			val posixTag = PosixTreeAnnotator.annotate(path)
			if (posixTag != null) tags.add(posixTag)
			// Skipping size and time for symlinks matters because isRegularFile and
			// getLastModifiedTime follow links by default. Without this check they would report
			// the target's attributes, or fail on a dangling link.
			if (!path.isSymbolicLink()) {
				if (path.isRegularFile()) {
					tags.add("size:" + Files.size(path))
				}
				tags.add("time:" + path.getLastModifiedTime())
			}
			return tags.joinToString("/")
		}
	}

	/**
	 * Symlinks are labelled by their target rather than hashed. Directories and other non-regular
	 * files get null.
	 */
	private inner class HashAnnotator(val hashAlgorithm: String) : TreeAnnotator {
		override fun annotate(path: Path): String? {
			return if (path.isSymbolicLink()) {
				path.readSymbolicLink().toString()
			} else if (path.isRegularFile()) {
				hash(path, hashAlgorithm)
			} else {
				null
			}
		}
	}

	var loggingLevel: Level = Level.TRACE
	var autoCreateDirectoriesOnChange = true

	var dir: Path = initialWorkingDirectory.toAbsolutePath()
		private set

	/** The current directory, in the call form most callers use. */
	fun dir(): Path = dir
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
		sshSession?.let { session -> log("Connected to ${session.username}@${(session.remoteAddress as InetSocketAddress).hostName}") }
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
			val home = if (sshSession != null) "/home/${sshSession.username}" else OperatingSystemPaths.home.toString()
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
		val seen = HashSet<Path>()
		// Relies on the enum's declaration order: every value from FOLLOW_ARGUMENTS onward follows
		// links here, so reordering SymlinkFollowing changes which settings resolve them.
		if (symLinkFollowing >= SymlinkFollowing.FOLLOW_ARGUMENTS)
			while (result.isSymbolicLink() && seen.add(result))
				// A relative link target is resolved against the link's own directory, not the
				// shell's; an absolute target replaces the path entirely. The loop runs until the
				// result is no longer a link, or is a link already followed (a cycle).
				result = (result.parent / result.readSymbolicLink()).normalize()
		return result
	}

	val home: Path
		get() {
			// Off the default filesystem this is the shared "/home" directory, not a per-user
			// home.
			return if (dir.fileSystem == FileSystems.getDefault()) {
				Paths.get(System.getProperty("user.home"))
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
		return this@Shell.execProcessor(sshSession, this, *redirectObjects)
	}

	operator fun Path.invoke(vararg redirectObjects: Any): Any? {
		return this@Shell.execProcessor(sshSession, this.absolutePathString(), *redirectObjects)
	}

	// Plain call forms used by other parts: `shell("cmd")`, `shell.div(a, b)`, `setLoggingLevel(…)`,
	// `getPermissions(path)`. The JVM names differ from the members they would clash with.
	@JvmName("run")
	operator fun invoke(command: String, vararg redirectObjects: Any): Any? = command(*redirectObjects)
	@JvmName("resolve")
	fun div(base: Path, other: String): Path = base / other
	@JvmName("resolve")
	fun div(base: Path, other: Path): Path = base / other
	@JvmName("changeLoggingLevel")
	fun setLoggingLevel(level: Level) { loggingLevel = level }
	@JvmName("changeSymLinkFollowing")
	fun setSymLinkFollowing(following: SymlinkFollowing) { symLinkFollowing = following }
	@JvmName("permissionsOf")
	fun getPermissions(path: Path) = permissions(path)
	@JvmName("permissionsAsStringOf")
	fun getPermissionsAsString(path: Path) = permissionsAsString(path)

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

	/**
	 * The andCreate default is read from autoCreateDirectoriesOnChange at each call, so later
	 * changes to that flag affect later calls.
	 */
	@JvmOverloads
	fun cd(directory: String, andCreate: Boolean = autoCreateDirectoriesOnChange)
		= cdImpl(path(directory), andCreate)
	@JvmOverloads
	fun cd(directory: Path, andCreate: Boolean = autoCreateDirectoriesOnChange)
		= cdImpl(path(directory), andCreate)

	/**
	 * dir changes only after the checks pass. A missing path is created or raises
	 * FileNotFoundException, and an existing non-directory fails require with
	 * IllegalArgumentException.
	 */
	private fun cdImpl(p: Path, andCreate: Boolean): Path {
		if (!p.exists()) {
			if (andCreate) {
				p.createDirectories()
			} else {
				throw FileNotFoundException(p.pathString)
			}
		} else {
			require(p.isDirectory())
		}

		log("cd {}", p)
		dir = p
		return p
	}

	/**
	 * Create a temporary directory.
	 * It is registered for deletion.
	 * */
	@JvmOverloads
	fun mktmp(location: Path? = null): Path {
		// An explicit location wins. On the default file system the system temp directory is used.
		// Other file systems have none, so "<root>/tmp" of dir's file system is created if absent
		// and used.
		val t = (
			if (location != null) {
				createTempDirectory(location, ".tmp-")
			} else if (dir.fileSystem == FileSystems.getDefault()) {
				createTempDirectory(".tmp-")
			} else {
				val tmpRoot = dir.root / "tmp"
				tmpRoot.createDirectories()
				createTempDirectory(tmpRoot, ".tmp-")
			}
		).absolute()

		// Hiding is best effort. A file system without the DOS attribute view throws
		// UnsupportedOperationException, and the directory is still returned.
		if (CurrentOperatingSystem.isRunningOnWindows()) {
			try {
				Files.setAttribute(t, "dos:hidden", true)
			} catch (u: UnsupportedOperationException) { /* Ignore */ }
		}

		toDelete.add(t)
		log("mktmp -> {}", t)
		return t
	}

	fun mkdir(target: Path): Path {
		val directory = path(target)
		log("mkdir -p {}", directory)
		directory.createDirectories()
		return directory
	}

	fun mkdir(target: String)
		= mkdir(path(target))

	/**
	 * ExecutionException is unwrapped so rm sees the underlying exception, such as
	 * AccessDeniedException, and can retry.
	 */
	private fun deleteDirectory(root: Path) {
		try {
			// Links are never followed, so only entries inside the tree are deleted.
			parallelWalk(root, SymlinkFollowing.NEVER_FOLLOW) {
				it.deleteIfExists()
			}
		} catch (e: ExecutionException) {
			throw e.cause!!
		}
	}

	/**
	 * Delete a file or directory (recursively).
	 * If it does not succeed, throw an exception.
	 * */
	fun rm(path: String) {
		// Only the last path segment is checked for glob characters. Each match is removed on its
		// own, and an empty match list deletes nothing.
		if (globSegment(path) != null) {
			for (p in ls(path)) {
				rm(p)
			}
		} else {
			rm(dir / path)
		}
	}

	/**
	 * Delete a file or directory (recursively).
	 * If it does not succeed, throw an exception.
	 * */
	fun rm(path: Path) {
		log("rm {}", path)

		// NOFOLLOW_LINKS makes a symlink, even a dangling one, be deleted itself rather than its
		// target.
		if (!path.exists(LinkOption.NOFOLLOW_LINKS)) {
			return
		} else if (path in path.fileSystem.rootDirectories) {
			throw IllegalArgumentException("Cowardly refusing to recursively delete the root of the filesystem.")
		} else if (!path.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
			// A single file gets one retry after chmod. A second AccessDeniedException propagates.
			try {
				path.deleteExisting()
			} catch (t: AccessDeniedException) {
				chmod(path, "+w", "")
				path.deleteExisting()
			}
			return
		}

		val resolved = path(path)

		// A directory also gets exactly one retry after chmod. Further failures propagate.
		try {
			deleteDirectory(resolved)
		} catch (t: AccessDeniedException) {
			Logger.warn("Setting +w on $path for delete due to AccessDeniedException.")
			chmod(resolved, "+w", "+w")
			deleteDirectory(resolved)
		}
	}

	/**
	 * List the contents of a directory optionally including or excluding hidden files (default: true).
	 * */
	@JvmOverloads
	fun ls(pathStr: String = ".", includeHidden: Boolean = true): List<Path> {
		// Get the list...
		var list = (
			globSegment(pathStr)
				?.let {
					path(pathStr.removeSuffix(it)).listDirectoryEntries(it)
				}
				?: run {
					val asDir = path(pathStr)
					if (asDir.isDirectory()) {
						asDir.listDirectoryEntries()
					} else if (asDir.exists()) {
						listOf(asDir)
					} else {
						throw FileNotFoundException(pathStr)
					}
				}
		).map(Path::normalize).toMutableList()

		if (!includeHidden) {
			// Filter out the hidden files.
			list.removeIf(Path::isHidden)
		}

		// Only file names are logged, not full paths.
		log("ls {} -> {}", pathStr, list.map { it.fileName.toString() }.joinToString(" "))

		return list
	}

	/**
	 * List the contents of a directory optionally including or excluding hidden files (default: true).
	 * */
	fun ls(path: Path, includeHidden: Boolean = true)
		= ls(path.toString(), includeHidden)

	/**
	 * Returns the last segment if it contains '*', '?' or '{', otherwise null. Splitting on both
	 * the file system separator and "/" gives "b*.txt" for both "a\b*.txt" and "a/b*.txt" on
	 * Windows. Glob characters in earlier segments are ignored.
	 */
	private fun globSegment(path: String)
		= listOf('*', '?', '{')
			.let { chars ->
				path.split(dir.fileSystem.separator, "/").last()
					.takeIf { stripped -> chars.any { it in stripped } }
			}

	/**
	 * Download a file.
	 * @param to If `null` it will be a file in the working directory.
	 * */
	@JvmOverloads
	fun wget(url: String, to: String? = null)
		= wget(URI(url), path(to.orEmpty()))

	/**
	 * Download a file.
	 * @param to If `null` it will be a file in the working directory.
	 * */
	fun wget(url: URI, to: Path? = null)
		= wgetImpl(url, to ?: dir, wgetOptions)

	/**
	 * Download a file.
	 * @param to The file to save the contents of the remote file to.
	 * */
	fun wget(url: String, to: Path): Path
		= wgetImpl(URI(url), to, wgetOptions)

	/**
	 * GET a URI and return InputStream.
	 * @param url The URL to `GET`.
	 * */
	fun wgetAsStream(url: URI): HttpResponse<InputStream>
		= makeHTTPRequest(this, url, wgetOptions, HttpResponse.BodyHandlers.ofInputStream())

	/**
	 * GET a URI and return InputStream.
	 * @param url The URL to `GET`.
	 * */
	fun wgetAsStream(url: String): HttpResponse<InputStream>
		= wgetAsStream(URI(url))

	/**
	 * GET a URI as String.
	 * @param url The URL to `GET`.
	 * */
	fun wgetAsString(url: URI): HttpResponse<String>
		= makeHTTPRequest(this, url, wgetOptions, HttpResponse.BodyHandlers.ofString())

	/**
	 * GET a URI as String.
	 * @param url The URL to `GET`.
	 * */
	fun wgetAsString(url: String): HttpResponse<String>
		= wgetAsString(URI(url))

	/**
	 * Get the SHA-256 digest of a file.
	 * */
	fun sha256(file: Path): String {
		return hash(file, "SHA-256")
	}

	/**
	 * Get the SHA-256 digest of a file.
	 * */
	fun sha256(file: String): String {
		return sha256(path(file))
	}

	/**
	 * Take a digest of a file.
	 * @param path The file to take the hash of.
	 * @param algorithm The algorithm to use. E.g. `SHA-256`
	 * */
	fun hash(path: Path, algorithm: String): String {
		return hashImpl(algorithm, path)
	}

	/**
	 * Take a digest of a file.
	 * @param file The file to take the hash of.
	 * @param algorithm The algorithm to use. E.g. `SHA-256`
	 * */
	fun hash(file: String, algorithm: String): String {
		return hash(path(file), algorithm)
	}

	/**
	 * Zip up a file or directory into a ZIP file.
	 * @param source The file or directory to zip up.
	 * @param destination The location to write the ZIP to.
	 * */
	fun zip(source: Path, destination: Path) {
		zipImpl(source, destination)
	}

	/**
	 * Zip up a file or directory into a ZIP file.
	 * @param source The file or directory to zip up.
	 * @param destination The location to write the ZIP to.
	 * */
	fun zip(source: String, destination: String) {
		zip(path(source), path(destination))
	}

	/**
	 * Zip up a file or directory into a ZIP file.
	 * @param source The file or directory to zip up.
	 * @param destination The location to write the ZIP to.
	 * */
	fun zip(source: String, destination: Path) {
		zip(path(source), destination)
	}

	/**
	 * Zip up a file or directory into a ZIP file.
	 * @param source The file or directory to zip up.
	 * @param destination The location to write the ZIP to.
	 * */
	fun zip(source: Path, destination: String) {
		zip(source, path(destination))
	}

	/**
	 * Extract an archive to a given destination.
	 * @param file The archive file to extract.
	 * @param destinationDirectory The location to extract the files to.
	 * */
	@JvmOverloads
	fun extract(file: Path, destinationDirectory: Path? = null, options: ExtractOptions = extractOptions) {
		extractImpl(file, destinationDirectory, options)
	}

	/**
	 * Extract an archive to a given destination.
	 * @param file The archive file to extract.
	 * @param destinationDirectory The location to extract the files to.
	 * */
	@JvmOverloads
	fun extract(file: String, destinationDirectory: String? = null, options: ExtractOptions = extractOptions) {
		extract(
			file = path(file),
			destinationDirectory = destinationDirectory?.let { path(it) },
			options = options
		)
	}

	/**
	 * Extract an archive to a given destination.
	 * @param file The archive file to extract.
	 * @param destinationDirectory The location to extract the files to.
	 * */
	@JvmOverloads
	fun extract(file: Path, destinationDirectory: String, options: ExtractOptions = extractOptions) {
		extract(path(file), path(destinationDirectory), options)
	}

	/**
	 * Unzip a ZIP file.
	 * @param file The ZIP archive to extract.
	 * @param destinationDirectory The location to extract the files to.
	 * */
	fun unzip(file: Path, destinationDirectory: Path? = null) {
		extract(file, destinationDirectory)
	}

	/**
	 * Unzip a ZIP file.
	 * @param file The ZIP archive to extract.
	 * @param destinationDirectory The location to extract the files to.
	 * */
	fun unzip(file: String, destinationDirectory: Path) {
		unzip(path(file), destinationDirectory)
	}

	/**
	 * Unzip a ZIP file.
	 * @param file The ZIP archive to extract.
	 * @param destinationDirectory The location to extract the files to.
	 * */
	fun unzip(file: String, destinationDirectory: String? = null) {
		extract(file, destinationDirectory)
	}

	/**
	 * Link content and link location are the same as
	 * `ln -s <linkContent> <linkLocation>`
	 *
	 * An existing file at the link location that isn't a directory is replaced without warning.
	 *
	 * Caution: on Windows, creating a symbolic link to a non-existent target is refused, because it
	 * isn't reliable there. Link to a target that exists instead.
	 */
	fun symLink(linkContent: Path, linkLocation: Path) {
		// Only a non-directory is removed. An existing directory at linkLocation stays, so
		// createSymbolicLink rejects it with FileAlreadyExistsException.
		if (Files.exists(linkLocation)) {
			if (!Files.isDirectory(linkLocation)) {
				Files.delete(linkLocation)
			}
		}
		log("ln -s $linkContent {}", linkLocation)
		// linkContent is resolved against the link's parent directory, the way a relative symlink
		// is read. An absolute linkContent replaces the parent entirely.
		val targetPath = linkLocation.parent / linkContent
		// On Windows, any link whose target does not exist yet is refused. On other systems
		// dangling links are allowed.
		val isWindowsWithoutDeveloperMode = !Files.exists(targetPath) && CurrentOperatingSystem.isRunningOnWindows()
		if (isWindowsWithoutDeveloperMode) {
			throw UnsupportedOperationException(
				"Creating symbolic link to non-existent target. " +
						"This is not reliable on Windows, please see API docs of " +
						"Shell.symLink for more detail.\n" +
						"$linkLocation -> $linkContent"
			)
		}
		Files.createSymbolicLink(linkLocation, linkContent)
	}

	fun symLink(linkContent: String, linkLocation: String) {
		// The target is parsed on the link location's file system, so both paths come from the
		// same provider.
		path(linkLocation).let { symLink(it.fileSystem.getPath(linkContent), it) }
	}

	fun symLink(linkContent: String, linkLocation: Path) {
		symLink(linkLocation.fileSystem.getPath(linkContent), linkLocation)
	}

	fun symLink(linkContent: Path, linkLocation: String) {
		symLink(linkContent, path(linkLocation))
	}

	private fun hardLinkOrCopy(linkLocation: Path, linkTarget: Path) {
		// Files.createLink and Files.copy both fail if linkLocation exists, so any earlier entry
		// is removed first and a second run replaces rather than fails.
		linkLocation.deleteIfExists()
		try {
			Files.createLink(linkLocation, linkTarget)
		} catch (e: Exception) {
			// A file system without hard links (SFTP) throws UnsupportedOperationException.
			if (e !is FileSystemException && e !is UnsupportedOperationException) throw e
			log("Could not hard link, falling back to copy: ${e.message}: $linkLocation -> $linkTarget")
			Files.copy(linkTarget, linkLocation)
		}
	}

	/**
	 * Hard links [source] to [target], recursing into directories.
	 *
	 * Symbolic links inside a source directory are recreated, and files are copied when hard linking fails.
	 * A file source goes into [target] when that is a directory, otherwise it becomes [target].
	 */
	private fun hardLinkImpl(source: Path, target: Path) {
		log("ln -R {} {}", source, target)
		// A missing source fails fast with IllegalArgumentException.
		require(source.exists())
		// Creating the target first lets a directory source take the directory branch below even
		// when the target was absent.
		if (source.isDirectory() && target.notExists()) {
			target.createDirectories()
		}
		when {
			source.isDirectory() && target.isDirectory() -> {
				/* Make relative again, the dest should be a copy of source and the relative
				 * subdirectories should be the same.
				 */
				parallelWalk(source) { sourceFile ->
					if (sourceFile != source && !sourceFile.isDirectory(LinkOption.NOFOLLOW_LINKS)) {
						val localDest = target / source.relativize(sourceFile)
						localDest.parent.createDirectories()
						if (sourceFile.isSymbolicLink()) {
							// createSymbolicLink refuses an existing path, so a previous entry at
							// the destination is removed first.
							localDest.deleteIfExists()
							try {
								// The link text is copied as is, so a relative link resolves
								// against its new location.
								val symTarget = Files.readSymbolicLink(sourceFile)
								Files.createSymbolicLink(
									localDest,
									symTarget
								)
							} catch (e: FileSystemException) {
								if (CurrentOperatingSystem.isRunningOnWindows()) {
									throw FileSystemException(
										localDest.toString(), localDest.toString(),
										"Couldn't create symlink: make sure you enabled Windows developer mode from " +
												"the Settings app, and aren't targeting an unusual filing system like " +
												"a cross-VM mount."
									)
								}
								throw FileSystemException(
									localDest.toString(), localDest.toString(),
									"Couldn't create symlink: are you targeting an unusual filing system that doesn't " +
											"support symlinks?"
								)
							}
						} else {
							hardLinkOrCopy(localDest, sourceFile)
						}
					} else {
						// The root has an empty relative path, so it maps to target itself.
						check(sourceFile.isDirectory())
						(target / source.relativize(sourceFile)).createDirectories()
					}
				}
			}
			// source is a file and target is a file or doesn't exist
			source.isRegularFile() && (!target.isDirectory() || target.notExists()) -> {
				hardLinkOrCopy(target, source)
			}
			source.isRegularFile() && target.isDirectory() -> {
				// A file going into a directory keeps its file name, as `ln file dir/` does.
				hardLinkOrCopy(target / source.fileName, source)
			}
			else -> {
				// Reached when a directory source meets an existing non-directory target.
				throw IllegalStateException(
					"Bad combination of source/dest types: source ${if (source.isDirectory()) "is a directory" else "is a file"}, " +
							"target ${if (target.isDirectory()) "is a directory" else "is a file"}"
				)
			}
		}
	}

	fun hardLink(source: Path, destination: Path) {
		hardLinkImpl(path(source), path(destination))
	}

	fun hardLink(source: String, destination: String) {
		hardLinkImpl(path(source), path(destination))
	}

	fun hardLink(source: String, destination: Path) {
		hardLinkImpl(path(source), destination)
	}

	fun hardLink(source: Path, destination: String) {
		hardLinkImpl(source, path(destination))
	}


	/**
	 * With no destination, links go into the shell's current directory.
	 */
	fun hardLink(source: String) {
		hardLinkImpl(path(source), dir)
	}

	fun hardLink(source: Path) {
		hardLinkImpl(path(source), dir)
	}

	fun mv(from: Path, to: Path) {
		mvImpl(path(from), path(to))
	}

	private fun mvImpl(from: Path, to: Path) {
		try {
			log("mv {} {}", from, to)
			// REPLACE_EXISTING replaces a file or an empty directory. A non-empty directory at
			// `to` raises DirectoryNotEmptyException, which is handled below as a merge.
			Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
		} catch (e: IOException) {
			// Over SFTP a non-empty `to` raises an SftpException with the DIR_NOT_EMPTY status instead.
			if (e !is DirectoryNotEmptyException && (e as? SftpException)?.status != SftpConstants.SSH_FX_DIR_NOT_EMPTY) throw e
			// A merge is only possible into an existing directory.
			if (!to.isDirectory()) {
				throw e
			}
			if (from.isRegularFile()) {
				Files.move(from, to / from.fileName, StandardCopyOption.REPLACE_EXISTING)
				return
			}
			// Recursive move
			parallelWalk(from) { file ->
				val relative = from.relativize(file)
				// An empty relative path is `from` itself. It is deleted last, once emptied.
				if (relative.toString().isNotEmpty()) {
					val localDest = to / relative
					if (file.isDirectory() && !file.isSymbolicLink()) {
						// A directory is only deleted when empty. Leftover entries stop the merge
						// with a tree listing.
						if (file.listDirectoryEntries().isNotEmpty()) {
							throw IllegalStateException(
								"Path not empty during merge move: ${file}:\n" +
										tree(file)
							)
						}
						Files.delete(file)
					} else {
						// Subdirectories absent from `to` are created so nested files can land.
						localDest.parent.createDirectories()
						// A file with the same relative path in `to` is overwritten.
						Files.move(file, localDest, StandardCopyOption.REPLACE_EXISTING)
					}
				} else {
					try {
						Files.delete(file)
					} catch (e: DirectoryNotEmptyException) {
						throw IllegalStateException("Directory not empty: $file\n${tree(file)}", e)
					}
				}
			}
		}
	}

	fun mv(from: String, to: String) {
		mv(path(from), path(to))
	}

	fun mv(from: Path, to: String) {
		mv(from, path(to))
	}

	fun mv(from: String, to: Path) {
		mv(path(from), to)
	}

	fun unzip(file: Path, destinationDirectory: String) {
		extract(file, destinationDirectory)
	}

	/**
	 * A Path carries no trailing-slash hint, so false is passed.
	 */
	fun cp(source: Path, dest: Path) {
		cpImpl(
			path(source), path(dest), "Preparing to copy file tree",
			"Copying %d file(s)", copyOptions.remapSpec, false
		)
	}

	fun cp(source: String, dest: String) {
		// The hint is read from the raw string because a Path drops a trailing separator. For
		// example, "out/" marks out as a directory.
		val destinationHasSlash = dest.endsWith('/') || dest.endsWith(dir.fileSystem.separator)
		cpImpl(
			path(source), path(dest), "Preparing to copy file tree",
			"Copying %d file(s)", copyOptions.remapSpec, destinationHasSlash
		)
	}

	fun cp(source: Path, dest: String) {
		val destinationHasSlash = dest.endsWith('/') || dest.endsWith(dir.fileSystem.separator)
		cpImpl(
			source, path(dest), "Preparing to copy file tree",
			"Copying %d file(s)", copyOptions.remapSpec, destinationHasSlash
		)
	}

	fun cp(source: String, dest: Path) {
		cpImpl(
			path(source), dest, "Preparing to copy file tree",
			"Copying %d file(s)", copyOptions.remapSpec, false
		)
	}

	fun tar(source: Path, destination: Path): Path {
		// tarImpl takes the destination first, the reverse of this method's order.
		return tarImpl(destination, source, tarOptions)
	}

	fun tar(source: String, destination: String): Path {
		return tar(path(source), path(destination))
	}

	fun tar(source: Path, destination: String): Path {
		return tar(path(source), path(destination))
	}

	fun tar(source: String, destination: Path): Path {
		return tar(path(source), path(destination))
	}

	fun archive(source: Path, destinationFile: Path) {
		archiveImpl(source, destinationFile)
	}

	fun archive(source: String, destinationFile: String) {
		archive(path(source), path(destinationFile))
	}

	fun archive(source: Path, destinationFile: String) {
		archive(source, path(destinationFile))
	}

	fun archive(source: String, destinationFile: Path) {
		archive(path(source), destinationFile)
	}

	fun read(path: Path): String = path(path).readText()

	fun read(path: String): String = path(path).readText()

	/**
	 * UTF-8 matches readText's default, so read and readLines decode files the same way.
	 */
	fun readLines(path: Path): List<String> = Files.readAllLines(path(path), Charsets.UTF_8)

	fun readLines(path: String): List<String> = Files.readAllLines(path(path), Charsets.UTF_8)


	fun write(to: Path, text: String): Path {
		// If the text doesn't end in a newline, add one
		val written = write(path(to), (text + (if (!text.endsWith('\n')) "\n" else "")).toByteArray(Charsets.UTF_8))
		log("Written to $written\n" + text.truncate(fileSummaryLength, "… (truncated)"))
		return written
	}

	fun write(to: String, text: String) = write(path(to), text)

	fun write(to: Path, lines: Iterable<Any>) = write(path(to), lines.joinToLines())
	fun write(to: String, lines: Iterable<Any>) = write(path(to), lines.joinToLines())

	@Throws(IOException::class)
	fun write(to: String, data: ByteArray) = write(path(to), data)

	@Throws(IOException::class)
	fun write(to: Path, data: ByteArray): Path {
		val toParent = to.parent
		if (!Files.isDirectory(toParent)) {
			Files.createDirectories(toParent)
		}

		if (Files.exists(to) && !Files.isWritable(to)) {
			throw IOException("$to is not writable.")
		}

		// Read before the move, because the moved temp file carries fresh default permissions;
		// symlinks are followed unless following is set to NEVER_FOLLOW.
		val existingPermission =
				if (Files.exists(to))
					getPosixModeOrNull(to, symLinkFollowing != SymlinkFollowing.NEVER_FOLLOW)
				else null

		// The temp file sits in the target's own directory so the move below stays on one file
		// system and replaces the target in a single step; readers see either the old or the new
		// content, never a partial file.
		val temp = to.parent / ".tmp-${Math.abs(Random().nextLong())}"
		try {
			FileChannel.open(temp, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE, StandardOpenOption.WRITE).use {
				it.write(ByteBuffer.wrap(data))
			}

			Files.move(temp, to, StandardCopyOption.REPLACE_EXISTING)

			if (existingPermission != null)
				// Restores the previous mode on the new file; an empty directory mode is passed
				// because the target is a file.
				chmod(to, existingPermission, emptySet())

			// Dot-files are hidden by convention on POSIX, so they also get the DOS hidden flag
			// where that attribute view exists.
			if (to.fileName.toString()[0] == '.') {
				Files.getFileAttributeView(to, DosFileAttributeView::class.java)?.setHidden(true)
			}
		}
		finally {
			// After a successful move the temp file is gone and this does nothing; it only cleans
			// up when writing or moving failed.
			Files.deleteIfExists(temp)
		}

		return to
	}

	fun edit(
			textFile: Path,
			charset: Charset = Charset.defaultCharset(),
			block: (StringBuilder) -> Unit) {

		// Larger files are rejected because the size is turned into an Int for the builder's
		// starting capacity.
		FileChannel.open(textFile, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE).use { channel ->
			if (channel.size() > 2L * 1024 * 1024 * 1024) {
				throw IOException("File too large to edit: $textFile")
			}

			// The exclusive lock is held across reading, the edit block and the rewrite, so the
			// whole edit is one locked step.
			channel.lock().use {
				val bytes = java.io.ByteArrayOutputStream(channel.size().toInt())

				// Read the file into the string builder in chunks of up to 1 MiB
				val buffer = ByteBuffer.allocate(1 * 1024 * 1024)

				var read = 0
				while (true) {
					read = channel.read(buffer)
					if (read == -1)
						break
					// position() is the number of bytes the last read filled in, so only those
					// bytes are kept. They are decoded once at the end, so a character split
					// between two chunks stays whole.
					bytes.write(buffer.array(), 0, buffer.position())
					buffer.clear()
				}
				val builder = StringBuilder(String(bytes.toByteArray(), charset))

				block(builder)

				// Truncating also moves the position, left at the end by the reads, back to 0, so
				// the new content is written from the start.
				channel.truncate(0)
				channel.write(ByteBuffer.wrap(builder.toString().toByteArray(charset)))
			}
		}
	}

	fun edit(textFile: String, charset: String = "UTF-8", block: StringBuilder.() -> Unit) =
			edit(path(textFile), Charset.forName(charset), block)

	@JvmOverloads
	fun edit(textFile: String, charset: String = "UTF-8", block: Consumer<StringBuilder>): Unit =
			edit(path(textFile), Charset.forName(charset)) { block.accept(it) }

	fun sed(
			textFile: Path,
			regex: Regex,
			charset: Charset = Charsets.UTF_8,
			editBlock: MatchResult.() -> String) {

		edit(textFile, charset) {
			val matches = regex.findAll(it)
			// Matches are replaced from last to first, so a replacement of different length never
			// shifts the offsets of matches still to be replaced; replacing "a" at 0 with "xyz"
			// would move every later match by 2.
			for (match in matches.toList().reversed()) {
				// endInclusive + 1 turns the inclusive match range into the exclusive end
				// StringBuilder.replace expects.
				it.replace(match.range.start, match.range.endInclusive + 1, match.editBlock())
			}
		}
	}

	fun sed(
			textFile: String,
			regex: String,
			charset: String = "UTF-8",
			editBlock: MatchResult.() -> String): Unit =
			sed(path(textFile), Regex(regex, RegexOption.MULTILINE), Charset.forName(charset), editBlock)

	fun sed(
			textFile: Path,
			regex: String,
			charset: String = "UTF-8",
			editBlock: MatchResult.() -> String): Unit =
			sed(textFile, Regex(regex, RegexOption.MULTILINE), Charset.forName(charset), editBlock)

	@JvmOverloads
	fun du(
			path: Path = this.dir,
			predicate: Function<Path, Boolean>? = null,
			hardLinkMode: HardLinkDiskUsageMode = HardLinkDiskUsageMode.ONCE): Long {
		val file = path(path)
		// A single file returns its size directly, without the predicate or hard-link handling.
		if (Files.isRegularFile(file)) {
			return Files.size(file)
		}
		check(Files.isDirectory(file))
		log("du {}", file)

		// The walk includes the starting directory and every subdirectory, and their own sizes are
		// added too.
		return Files.walk(file).use { stream ->
			val inodesSeen = LongHashSet()
			var inodesSupported = true

			val getDuOfPath = { f: Path ->
				try {
					// Apply the user predicate first, so files being filtered out are never accessed.
					if (predicate != null && !predicate.apply(f)) {
						0L
					} else if (hardLinkMode == HardLinkDiskUsageMode.INCLUDED || !inodesSupported) {
						Files.size(f)
					} else if ((Files.getAttribute(f, "unix:nlink") as Int) <= 1) {
						Files.size(f)
					} else if (hardLinkMode == HardLinkDiskUsageMode.ONCE && inodesSeen.add(Files.getAttribute(f, "unix:ino") as Long)) {
						Files.size(f)
					} else {
						0L
					}
				} catch (e: UnsupportedOperationException) {
					// Without unix attributes, hard links can't be detected, so every file is counted.
					inodesSupported = false
					try {
						Files.size(f)
					} catch (e: IOException) {
						0L
					}
				} catch (e: IOException) {
					// Files that can't be read, such as ones removed during the walk, add 0.
					0L
				}
			}

			stream.mapToLong(getDuOfPath).sum()
		}
	}

	@JvmOverloads
	fun du(
			path: String,
			predicate: Function<Path, Boolean>? = null,
			hardLinkMode: HardLinkDiskUsageMode = HardLinkDiskUsageMode.ONCE): Long =
			du(path(path), predicate, hardLinkMode)

	@JvmOverloads
	fun chmod(
			path: Path,
			fileMode: String,
			dirMode: String = "",
			recursive: Boolean = true): Unit = chmodImpl(path, fileMode, dirMode, recursive)

	@JvmOverloads
	fun chmod(
			path: String,
			fileMode: String,
			dirMode: String = "",
			recursive: Boolean = true): Unit = chmodImpl(path(path), fileMode, dirMode, recursive)

	@JvmOverloads
	fun chmod(
			path: String,
			fileMode: Set<out PosixFilePermission>,
			dirMode: Set<out PosixFilePermission>,
			recursive: Boolean = true): Unit =
			chmodImpl(path(path), PosixFilePermissions.toString(fileMode), PosixFilePermissions.toString(dirMode), recursive)

	@JvmOverloads
	fun chmod(
			path: Path,
			fileMode: Set<out PosixFilePermission>,
			dirMode: Set<out PosixFilePermission>,
			recursive: Boolean = true): Unit =
			chmodImpl(path, PosixFilePermissions.toString(fileMode), PosixFilePermissions.toString(dirMode), recursive)

	val Path.permissions: Set<PosixFilePermission> get() = permissions(this)
	val Path.permissionsAsString: String get() = permissionsAsString(this)

	fun permissions(path: Path): Set<PosixFilePermission> = getPosixMode(path, symLinkFollowing != SymlinkFollowing.NEVER_FOLLOW)
	fun permissionsAsString(path: Path): String = PosixFilePermissions.toString(permissions(path))
	fun permissions(path: String): Set<PosixFilePermission> = permissions(path(path))
	fun permissionsAsString(path: String): String = permissionsAsString(path(path))


	fun annotateWithNothing(): TreeAnnotator = NothingTreeAnnotator

	fun annotateWithPosix(): TreeAnnotator {
		return PosixTreeAnnotator
	}

	fun annotateWithMetadata(): TreeAnnotator = MetadataTreeAnnotator

	fun annotateWithFingerprints(): TreeAnnotator = annotateWithHashes(FINGERPRINT)

	/**
	 * Annotates all paths with their hash.
	 */
	@JvmOverloads
	fun annotateWithHashes(hashAlgorithm: String = "SHA-256"): TreeAnnotator = HashAnnotator(hashAlgorithm)

	fun combineAnnotators(vararg annotators: TreeAnnotator, separator: String = " "): TreeAnnotator {
		return TreeAnnotator { path -> annotators.map { it.annotate(path) }.joinToString(separator = separator) }
	}

	@JvmOverloads
	fun tree(root: Path = dir, color: Boolean = false, annotator: TreeAnnotator? = null): String {
		return treeImpl(root, annotator, color)
	}

	@JvmOverloads
	fun tree(path: String, color: Boolean = false, annotator: TreeAnnotator? = null): String {
		return tree(path(path), color, annotator)
	}

	/**
	 * Marks a file or folder with the given [name]. This writes a checksum of all files/folders under
	 * [path] as an xattr named mark.[name].
	 */
	fun mark(path: Path, name: String, markType: MarkType) {
		val mark = calculateMark(path, markType)
		log("Marking $path: $name = $mark")
		xattr(path, "mark.$name", mark)
	}

	private fun calculateMark(path: Path, markType: MarkType): String {
		val annotator = when (markType) {
			MarkType.METADATA -> MetadataTreeAnnotator
			MarkType.CONTENT -> HashAnnotator(FINGERPRINT)
		}
		// Directories get no annotation, so only file metadata or content feeds the mark. Entry
		// names still appear in the tree, so added or removed entries change the fingerprint too.
		val tree = tree(path, false) { filePath ->
			if (!filePath.isSymbolicLink() && filePath.isDirectory()) {
				// directories themselves get no annotation, only their contents
				null
			} else {
				annotator.annotate(filePath)
			}
		}
		val fingerprint = tree.fingerprint()
		val type = when (markType) {
			MarkType.METADATA -> 'm'
			MarkType.CONTENT -> 'c'
		}
		return "${type};${fingerprint}"
	}

	fun mark(path: String, name: String, markType: MarkType) {
		mark(path(path), name, markType)
	}

	/**
	 * Returns true if [path] is marked with [name]
	 */
	fun marked(path: Path, name: String): Boolean {
		// Only the attribute's presence is checked, not whether it still matches the tree.
		return xattr(path, "mark.$name") != null
	}

	/**
	 * Returns true if [path] is marked with [name]
	 */
	fun marked(path: String, name: String): Boolean {
		return marked(path(path), name)
	}

	/**
	 * Returns true if [path] has had any of the files under it created, removed or modified.
	 */
	fun modifiedSinceMark(path: Path, name: String, update: Boolean): Boolean {
		val key = "mark.$name"
		// Asking about a mark that was never set is an error, not a "modified" result.
		val storedMark = xattr(path, key) ?: throw NoSuchMarkException(name, path)
		// The stored mark has the form "m;<fingerprint>" or "c;<fingerprint>". Its prefix picks
		// which annotator recomputes the mark, so a mark made with one type is always checked with
		// the same type.
		val markType = when (storedMark.split(';')[0]) {
			"m" -> MarkType.METADATA
			"c" -> MarkType.CONTENT
			else -> throw IllegalStateException("Mark xattr wasn't in a recognized format: $storedMark")
		}
		val currentMark = calculateMark(path, markType)
		// Both strings carry the same type prefix, so any difference comes from the fingerprint of
		// the annotated tree.
		val modified = currentMark != storedMark
		// The xattr is only rewritten when the mark changed and the caller asked for it. An
		// unchanged mark is never written again.
		if (modified && update) {
			xattr(path, key, currentMark)
		}
		return modified
	}

	/**
	 * Returns true if [path] has had any of the files under it created, removed or modified.
	 */
	fun modifiedSinceMark(path: String, name: String, update: Boolean): Boolean {
		return modifiedSinceMark(path(path), name, update)
	}

	@JvmOverloads
	fun find(pattern: String, root: Path = dir, includeHidden: Boolean = findOptions.includeHidden, includeDirectories: Boolean = findOptions.includeDirectories): SortedSet<Path> {
		val start = path(root)
		// A concurrent sorted set lets the walk callback add matches safely. The result comes back
		// ordered by Path's natural ordering.
		val matches = ConcurrentSkipListSet<Path>()
		val globPattern = if (dir.fileSystem.separator == "\\") pattern.replace("/", "\\\\") else pattern
		// Patterns without an explicit "glob:" or "regex:" syntax prefix are treated as globs.
		val matcher = start.fileSystem.getPathMatcher(if (globPattern.startsWith("glob:") || globPattern.startsWith("regex:")) globPattern else "glob:$globPattern")
		parallelWalk(start) { path ->
			// skip paths outside the start directory
			if (!path.toAbsolutePath().startsWith(start)) {
				return@parallelWalk
			}
			if (!includeHidden && path.isHidden()) {
				return@parallelWalk
			}
			// The root itself is never reported, even when it matches.
			if (path == start) {
				return@parallelWalk
			}
			if (matcher.matches(start.relativize(path))) {
				if (includeDirectories || !path.isDirectory()) {
					matches.add(path)
				}
			}
		}
		return matches
	}

	@JvmOverloads
	fun findAsStringPaths(pattern: String, root: String = "."): List<String> {
		val path = path(root)
		val find = find(pattern, path)
		// Results are relative to the root and use "/" whatever the platform separator.
		return find.map { path.relativize(it).toString().replace(path.fileSystem.separator, "/") }
	}

	/**
	 * Represents differences in text files as a unified diff
	 */
	@JvmOverloads
	fun diff(old: Path, new: Path, contextSize: Int = diffOptions.contextSize): String {
		val oldLines = old.readLines()
		val newLines = new.readLines()
		val patch = DiffUtils.diff(oldLines, newLines)
		val diff = UnifiedDiffUtils.generateUnifiedDiff(old.fileName.toString(), new.fileName.toString(), oldLines, patch, contextSize)
		return diff.joinToLines()
	}

	@JvmOverloads
	fun diff(oldPath: String, newPath: String, contextSize: Int = diffOptions.contextSize): String = diff(path(oldPath), path(newPath), contextSize)

	@JvmOverloads
	fun diff(oldPath: String, newPath: Path, contextSize: Int = diffOptions.contextSize): String = diff(path(oldPath), newPath, contextSize)

	@JvmOverloads
	fun diff(oldPath: Path, newPath: String, contextSize: Int = diffOptions.contextSize): String = diff(oldPath, path(newPath), contextSize)

	@JvmOverloads
	fun diffStrings(old: String, new: String, contextSize: Int = diffOptions.contextSize): String {
		// The explicit null listener selects the String overload that splits the texts into lines
		// itself.
		val patch = DiffUtils.diff(old, new, null as DiffAlgorithmListener?)
		// The unified diff uses the fixed labels "old" and "new" as file names.
		val diff = UnifiedDiffUtils.generateUnifiedDiff("old", "new", old.splitToLineList(), patch, contextSize)
		return diff.joinToLines()
	}

	/**
	 * Applies the specified [patchFile] to the [old] file, which may not be the file referenced as the old
	 * input to [diff], writing the patched file's contents to [new].
	 */
	@JvmOverloads
	fun patch(old: Path, patchFile: Path, new: Path = old) {
		// By default the patched text overwrites the old file. The whole result is computed before
		// anything is written.
		new.writeText(patch(old, patchFile))
	}

	fun patch(old: Path, patchFile: Path): String {
		val patch = UnifiedDiffUtils.parseUnifiedDiff(patchFile.readLines())
		val oldLines = old.readLines()
		// DiffUtils throws if the hunks cannot be applied to these lines, so nothing is written in
		// that case.
		val patched = DiffUtils.patch(oldLines, patch)
		return patched.joinToLines()
	}

	@JvmOverloads
	fun patch(oldPath: String, patchFile: String, newPath: String = oldPath) {
		patch(path(oldPath), path(patchFile), path(newPath))
	}

	/**
	 * create a file named [path], creating any intermediate directories if needed
	 */
	fun touch(path: Path): Path {
		return touchImpl(path(path))
	}

	/**
	 * create a file named [path], creating any intermediate directories if needed
	 */
	fun touch(path: String): Path {
		return touchImpl(path(path))
	}

	private fun touchImpl(path: Path): Path {
		// Parent directories are only created when the target does not exist yet.
		if (!exists(path)) {
			mkdir(path.parent)
		}
		// If the file already exists, touch updates its modification time and leaves the content
		// alone.
		return MoreFiles.touch(path)
	}

	fun xattr(path: Path, name: String, value: String?) {
		val path = path(path)
		val fileAttributeView: UserDefinedFileAttributeView = path.fileAttributesView<UserDefinedFileAttributeView>()
		// A null value removes the attribute instead of writing it.
		if (value != null) {
			// The value is stored as UTF-8 bytes.
			val content = ByteBuffer.wrap(value.toByteArray(Charsets.UTF_8))
			log("xattr {} $name=$value", path)
			fileAttributeView.write(name, content)
		} else {
			log("xattr {} delete $name", path)
			fileAttributeView.delete(name)
		}
	}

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

	/**
	 * Hands every entry under [root] to [operation] in parallel, children before their directory, the root last; a
	 * root that is not a directory is handed over alone. Symlinks met on the way are treated as [follow] says.
	 * Failures surface as [ExecutionException].
	 */
	fun parallelWalk(root: Path, follow: SymlinkFollowing = symLinkFollowing, operation: Consumer<Path>) {
		verifyExists(root)
		if (!root.isDirectory()) {
			operation.accept(root)
			return
		}
		val inFlight = AtomicInteger()
		val completed = AtomicInteger()

		// Children are processed concurrently; a directory itself is handed to the operation
		// only after all of its entries are done.
		fun processDir(parent: Path): CompletableFuture<Void> {
			val tasks = parent.listDirectoryEntries().map { entry ->
				val followedEntry = if (Files.isSymbolicLink(entry)) {
					when (follow) {
						SymlinkFollowing.NEVER_FOLLOW, SymlinkFollowing.FOLLOW_ARGUMENTS -> entry
						SymlinkFollowing.FOLLOW_EXTERNAL -> {
							val (target, pointsOutside) = doesSymlinkPointOutsideRoot(entry, root)
							if (pointsOutside) target else entry
						}
						SymlinkFollowing.ALWAYS_FOLLOW -> maybeFollowSymlinks(entry)
					}
				} else {
					entry
				}
				if (followedEntry.isDirectory() && !Files.isSymbolicLink(followedEntry)) {
					CompletableFuture.supplyAsync { processDir(followedEntry) }.thenComposeAsync { it }
				} else {
					CompletableFuture.runAsync {
						inFlight.incrementAndGet()
						try {
							operation.accept(followedEntry)
							completed.incrementAndGet()
						} finally {
							inFlight.decrementAndGet()
						}
					}
				}
			}
			return CompletableFuture.allOf(*tasks.toTypedArray()).thenRun {
				inFlight.incrementAndGet()
				try {
					operation.accept(parent)
					completed.incrementAndGet()
				} finally {
					inFlight.decrementAndGet()
				}
			}
		}

		val done = processDir(root)
		while (true) {
			try {
				done.get(1L, TimeUnit.SECONDS)
				break
			} catch (ex: TimeoutException) {
				Logger.debug(ShellParallelWalkLog(completed.get(), inFlight.get()))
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
		if (sshSession != null) TODO("Opening a remote file isn't currently implemented, sorry.")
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
	fun ssh(target: String): Shell = if (sshSession == null) {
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
		return Shell(dir, sshSession).also { r ->
			r.ownsSession = false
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
			r.wgetOptions = wgetOptions.duplicate(r)
			r.zipOptions = zipOptions.duplicate()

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
		return whichImpl(cmd)
	}

	/** A subshell shares its parent's SSH session and leaves closing it to the parent. */
	private var ownsSession = true

	override fun close() {
		// Temporary dirs go first, while a remote session is still open to delete them.
		toDelete.forEach { rm(it) }
		if (ownsSession) sshSession?.close(false)
	}

	companion object {

		const val FINGERPRINT_METADATA = "fingerprint-metadata"
		const val FINGERPRINT = "fingerprint"

		private val loggingProvider: LoggingProvider = ProviderRegistry.getLoggingProvider()

		private val loggingFormatter = AdvancedMessageFormatter(Configuration.getLocale(), Configuration.isEscapingEnabled())

		private var fileSummaryLength by intSystemProperty(2048)

		private val recognizedSSHProtocols = arrayOf("ssh", "sshfs", "sftp")

		private val sshClient: SshClient by lazy { SshClient.setUpDefaultClient().apply { start() } }
		private var sshConnectTimeoutProperty by longSystemProperty(30L)

		@JvmStatic
		public fun at(startingLocation: Path): Shell {
			return Shell(startingLocation, null)
		}

		/** Opens a shell either on the local file system or, for `//host` and recognized SSH URLs, over SFTP. */
		@JvmStatic
		public fun at(startingLocation: String): Shell {
			if (startingLocation.startsWith("//") ||
							recognizedSSHProtocols.any { startingLocation.startsWith("$it://") }
			) {
				return connectOverSSH(startingLocation)
			}
			return Shell(Paths.get(startingLocation), null)
		}

		public fun addKnownSSHHostKey(key: String) {
			if (key == "ALL") {
				sshClient.serverKeyVerifier = AcceptAllServerKeyVerifier.INSTANCE
				return
			}
			TODO("Adding individual SSH server host keys is not yet implemented, sorry!")
		}

		private fun connectOverSSH(specifiedPath: String): Shell {
			var withoutScheme = specifiedPath
			for (protocol in recognizedSSHProtocols) {
				withoutScheme = withoutScheme.removePrefix("$protocol:")
			}
			require(withoutScheme.startsWith("//"))
			val parsed = URI("ssh:$withoutScheme")
			val username = parsed.userInfo?.substringBefore(':')
			val password = parsed.userInfo?.takeIf { ':' in it }?.substringAfter(':')
			val uri = URI(
					parsed.scheme,
					username ?: System.getProperty("user.name"),
					parsed.host,
					if (parsed.port > -1) parsed.port else 22,
					parsed.path,
					parsed.query,
					parsed.fragment
			)
			try {
				// Connecting and authenticating share one overall timeout.
				val deadline = Instant.now().plusSeconds(sshConnectTimeoutProperty)
				val connectFuture = sshClient.connect(uri.toString())
						.verify(Duration.ofSeconds(sshConnectTimeoutProperty))
				val session = connectFuture.session
				val remaining = Duration.between(Instant.now(), deadline)
				if (password != null) {
					session.addPasswordIdentity(password)
				}
				session.auth().verify(remaining)
				val fileSystem = SftpFileSystemProvider().newFileSystem(session)
				val startPath = uri.path?.takeIf { it.isNotEmpty() }?.let { fileSystem.getPath(it) }
						?: fileSystem.getPath(session.executeRemoteCommand("pwd"))
				return Shell(startPath, session)
			} catch (e: SshException) {
				throw ShellLoginFailedException(uri, e)
			}
		}
	}
}
