package hydraulic.shell

import dev.hydraulic.progress.api.ProgressReport
import hydraulic.kotlin.utils.intSystemProperty
import hydraulic.kotlin.utils.longSystemProperty
import hydraulic.shell.impl.doesSymlinkPointOutsideRoot
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import java.time.Instant
import java.util.SortedSet
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Consumer
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.relativeTo
import org.apache.sshd.client.SshClient
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier
import org.apache.sshd.client.session.ClientSession
import org.apache.sshd.common.SshException
import org.apache.sshd.sftp.client.fs.SftpFileSystemProvider

public class Shell private constructor(initialWorkingDirectory: Path, sshClient1: ClientSession?) :
        AutoCloseable, ProgressReport.Trackable {

    public enum class SymlinkFollowing {
        NEVER_FOLLOW,
        FOLLOW_ARGUMENTS,
        FOLLOW_EXTERNAL,
        ALWAYS_FOLLOW
    }

    public enum class CompressionLevel {
        NONE,
        STANDARD
    }

    public fun interface TreeAnnotator {
        public fun annotate(path: Path): String?

        public infix fun or(other: TreeAnnotator): TreeAnnotator = TreeAnnotator { path ->
            this.annotate(path) ?: other.annotate(path)
        }
    }

    public var symLinkFollowing: SymlinkFollowing

    @JvmOverloads
    public fun find(
            pattern: String,
            root: Path = currentLocation,
            includeHidden: Boolean = false,
            includeDirectories: Boolean = false
    ): SortedSet<Path> {
        val start = maybeFollowSymlinks(root)
        val matcher = start.fileSystem.getPathMatcher("glob:$pattern")
        val results = ConcurrentSkipListSet<Path>()
        parallelWalk(start) { path ->
            val hidden = !includeHidden && Files.isReadable(path) && Files.isHidden(path)
            val skippedDirectory = !includeDirectories && path.isDirectory()
            if (!hidden && !skippedDirectory) {
                val relative = path.relativeTo(start)
                if (relative != start && matcher.matches(relative)) {
                    results.add(path)
                }
            }
        }
        return results
    }

    private fun parallelWalk(root: Path, operation: Consumer<Path>) {
        val inFlight = AtomicInteger()
        val completed = AtomicInteger()

        // Children are processed concurrently; a directory itself is handed to the operation
        // only after all of its entries are done.
        fun processDir(parent: Path): CompletableFuture<Void> {
            val tasks = parent.listDirectoryEntries().map { entry ->
                val followedEntry = if (Files.isSymbolicLink(entry)) {
                    when (symLinkFollowing) {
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

        processDir(root).join()
    }

    public companion object {
        private val fileSummaryLength: Int by intSystemProperty(2048)

        private val recognizedSSHProtocols: Array<String>

        private val sshClient: SshClient by lazy { SshClient.setUpDefaultClient().apply { start() } }

        private val sshConnectTimeoutProperty: Long by longSystemProperty(30)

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
            val password = parsed.userInfo?.substringAfter(':')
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
                val startPath = uri.path?.let { fileSystem.getPath(it) }
                        ?: fileSystem.getPath(session.executeRemoteCommand("pwd"))
                return Shell(startPath, session)
            } catch (e: SshException) {
                throw ShellLoginFailedException(uri, e)
            }
        }
    }
}
