package hydraulic.shell

import hydraulic.kotlin.utils.text.joinToLines

/**
 * A command run by a [Shell] exited with a non-zero [exitCode]. The message names the command line and ends with the
 * last lines it wrote to stderr, so it can be shown to the user as is.
 */
class SubprocessFailed(
    val command: String,
    val arguments: List<String>,
    val exitCode: Int,
    val stderrLines: List<String>,
) : Exception("${(listOf(command) + arguments).joinToString(" ")}: exit code $exitCode" +
        if (stderrLines.isEmpty()) "" else "\n" + stderrLines.joinToLines()) {
    /**
     * The name for signal N is at index N - 1. E.g. exit code 143 is 128 + 15, which is TERM.
     */
    companion object {
        /** POSIX signal names in signal number order (HUP is 1); a process killed by signal N exits with 128 + N. */
        val SIGNAL_NAMES = listOf("HUP", "INT", "QUIT", "ILL", "TRAP", "ABRT", "BUS", "FPE", "KILL", "USR1", "SEGV", "USR2", "PIPE", "ALRM", "TERM")
    }
}

/** Connecting or logging in to [uri] over SSH failed. */
class ShellLoginFailedException(val uri: java.net.URI, cause: org.apache.sshd.common.SshException) :
    RuntimeException("Could not log in to $uri: ${cause.message}", cause)
