package hydraulic.shell

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.div
import kotlin.io.path.readSymbolicLink
import kotlin.io.path.readText
import kotlin.test.*
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.ProcessShellFactory
import org.apache.sshd.sftp.server.SftpSubsystemFactory
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ShellNetworkTest {
    @TempDir
    lateinit var tmp: Path

    @Test
    fun download() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = when (ex.requestURI.path) {
                "/files/data.bin" -> "data"
                "/dl" -> "named".also { ex.responseHeaders.add("Content-Disposition", "attachment; filename=\"named.txt\"") }
                else -> null
            }
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.length?.toLong() ?: -1)
            ex.responseBody.use { it.write(body?.toByteArray() ?: ByteArray(0)) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            Shell.at(tmp).use { sh ->
                assertEquals(tmp / "data.bin", sh.wget(URI("$base/files/data.bin"), tmp))
                assertEquals("data", (tmp / "data.bin").readText())
                assertEquals("named", sh.wget(URI("$base/dl"), tmp).readText())
                assertEquals(tmp / "dl" / "named.txt", sh.wget(URI("$base/dl"), sh.mkdir("dl")))
                assertEquals("data", sh.wgetAsString("$base/files/data.bin").body())
                assertEquals(404, assertFailsWith<Shell.HttpException> { sh.wget(URI("$base/nope"), tmp) }.statusCode)
                sh.wgetOptions.diskSpacePaddingBytes = Long.MAX_VALUE / 2
                assertFailsWith<IOException>("the padding is added to the size") { sh.wget(URI("$base/files/data.bin"), tmp / "big.bin") }
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `remote shell over SSH and SFTP`() {
        val server = SshServer.setUpDefaultServer().apply {
            host = "127.0.0.1"
            port = 0
            keyPairProvider = SimpleGeneratorHostKeyProvider(tmp / "hostkey")
            passwordAuthenticator = PasswordAuthenticator { user, password, _ -> user == "tester" && password == "secret" }
            subsystemFactories = listOf(SftpSubsystemFactory())
            commandFactory = CommandFactory { channel, cmd -> ProcessShellFactory(cmd, "/bin/sh", "-c", cmd).createShell(channel) }
            start()
        }
        try {
            Shell.addKnownSSHHostKey("ALL")
            val remoteDir = tmp / "remote"
            Shell.at("ssh://tester:secret@127.0.0.1:${server.port}$remoteDir").use { sh ->
                sh.mkdir(sh.dir())
                sh.write(sh.path("hello.txt"), "over sftp")
                assertEquals("over sftp\n", (remoteDir / "hello.txt").readText())
                assertEquals(listOf("hello.txt"), sh.ls().map { it.fileName.toString() })
                assertEquals("over sftp", with(sh) { "cat hello.txt >return:string"() })
                sh.subshell { cd("sub") }
                assertEquals("over sftp\n", sh.read("hello.txt"), "closing a subshell keeps the session open")
                sh.write(sh.path("sub/a.txt"), "a")
                sh.cp("sub", "copy")
                assertEquals(listOf("a.txt"), sh.findAsStringPaths("**", "copy"))
                sh.write(sh.path("more/b.txt"), "b")
                sh.mv("more", "copy")
                assertEquals(listOf("a.txt", "b.txt"), sh.findAsStringPaths("**", "copy"), "mv merges into an existing directory")
                sh.write(sh.path("hl/sub/f"), "f")
                sh.hardLink("hl", "hl2")
                assertEquals("f\n", (remoteDir / "hl2/sub/f").readText(), "a directory is hard-linked as a tree")
                sh.write(sh.path("ln/real.txt"), "real")
                Files.createSymbolicLink(remoteDir / "ln/alias.txt", Path.of("real.txt"))
                sh.symLinkFollowing = Shell.SymlinkFollowing.FOLLOW_EXTERNAL
                sh.cp("ln", "ln2")
                assertEquals(Path.of("real.txt"), (remoteDir / "ln2/alias.txt").readSymbolicLink(), "a link inside the tree stays a link")
            }
            assertFailsWith<ShellLoginFailedException> { Shell.at("ssh://tester:wrong@127.0.0.1:${server.port}/") }
        } finally {
            server.stop(true)
        }
    }
}
