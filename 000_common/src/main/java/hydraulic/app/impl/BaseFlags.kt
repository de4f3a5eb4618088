package hydraulic.app.impl

import picocli.CommandLine.Option
import picocli.CommandLine.ScopeType

/** The options every program has, mixed into its top-level command. `--help` is inherited by the subcommands. */
class BaseFlags {
    /**
     * INHERIT puts -h/--help on every subcommand, while --version stays on the top-level command.
     */
    @Option(names = ["-h", "--help"], usageHelp = true, scope = ScopeType.INHERIT, description = ["Show this help message and exit."])
    var help = false

    @Option(names = ["--version"], versionHelp = true, description = ["Print version information and exit."])
    var version = false
}
