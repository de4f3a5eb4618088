package hydraulic.shell

import dev.hydraulic.progress.api.ProgressReport
import hydraulic.kotlin.utils.intSystemProperty
import hydraulic.shell.impl.getPosixModeOrNull
import java.net.CookieHandler
import java.net.CookieManager
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.time.Duration
import java.time.Instant
import java.util.HashMap
import java.util.LinkedList
import kotlin.io.path.getLastModifiedTime
import kotlin.io.path.isRegularFile
import kotlin.io.path.isSymbolicLink
import kotlin.io.path.readSymbolicLink

class Shell : AutoCloseable, ProgressReport.Trackable {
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
		var timeout: Duration = Duration.ofMillis(9223372036854775807)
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

	inner class CopyOptions {
		var remapSpec: RemapSpec? = null
		internal fun duplicate() = CopyOptions().also {
			it.remapSpec = remapSpec
		}
	}

	inner class ExtractOptions {
		/** Remapping to be applied to member paths during extraction */
		var remapSpec: RemapSpec? = null

		/** If a zip archive contains a single entry at the root with the same name as the archive, the entry is skipped */
		var skipSingleRoot: Boolean = false
		internal fun duplicate() = ExtractOptions().also {
			it.remapSpec = remapSpec
			it.skipSingleRoot = skipSingleRoot
		}
	}

	inner class ZipOptions {
		var compressionLevel: CompressionLevel = CompressionLevel.STANDARD
		internal fun duplicate() = ZipOptions().also {
			it.compressionLevel = compressionLevel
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

	inner class FindOptions {
		var includeHidden: Boolean = false
		var includeDirectories: Boolean = false
		internal fun duplicate() = FindOptions().also {
			it.includeHidden = includeHidden
			it.includeDirectories = includeDirectories
		}
	}

	inner class DiffOptions {
		var contextSize: Int = 5
		internal fun duplicate() = DiffOptions().also {
			it.contextSize = contextSize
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
				setLastHttpClient(null)
				field = value
			}

		/** The [CookieHandler] that runs download. Defaults to `CookieManager.getDefault() ?: CookieManager()` */
		var cookieHandler: CookieHandler = CookieManager.getDefault() ?: CookieManager()
			set(value) {
				setLastHttpClient(null)
				field = value
			}
		var headers: MutableMap<String, String> = HashMap()
		internal fun duplicate() = WgetOptions().also {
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
				val link = path.readSymbolicLink()
				link.toString()
			} else {
				getPosixModeOrNull(path, noFollowLinks = true)?.let { PosixFilePermissions.toString(it) }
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
			val tag1 = PosixTreeAnnotator.annotate(path)
			if (tag1 != null) tags.add(tag1)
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
				val target = path.readSymbolicLink()
				target.toString()
			} else if (path.isRegularFile()) {
				hash(path, hashAlgorithm)
			} else {
				null
			}
		}
	}
}
