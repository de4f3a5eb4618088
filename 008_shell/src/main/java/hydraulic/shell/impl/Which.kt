/*
 * Works out which programs a command string would run and where each one lives, trying the shell's
 * directory before each PATH entry.
 */
package hydraulic.shell.impl

import hydraulic.shell.Shell

import java.nio.file.Files
import java.nio.file.Path

fun Shell.findCommands(str: String): List<String> {
    return interpretRunLines(splitCommandLines(str), emptyArray()).mapNotNull {
        val args = it.args.toMutableList()
        // Once removeEnvVarsFromCommand has edited the copied list, its first element is taken as
        // the command; an empty list gives null, and mapNotNull drops it.
        removeEnvVarsFromCommand(args)
        args.firstOrNull()
    }
}

fun Shell.whichImpl(str: String): List<Path> {
    return findCommands(str).mapNotNull { command ->
        val p = Path.of(command)
        fun executable(path: Path): Boolean {
            return Files.exists(path) && Files.isExecutable(path)
        }
        if (p.isAbsolute) {
            if (executable(p)) p else null
        } else {
            (listOf(dir()) + PATH).firstNotNullOfOrNull {
                val fq = it.resolve(command)
                if (executable(fq)) fq else null
            }
        }
    }
}
