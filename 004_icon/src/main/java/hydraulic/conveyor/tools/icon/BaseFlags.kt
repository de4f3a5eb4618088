/*
 * Holds the --gradient option, shared by commands through a picocli mixin; a null value means the
 * flag was not given.
 */
package hydraulic.conveyor.tools.icon

import picocli.CommandLine

public open class BaseFlags {
    @CommandLine.Option(names = ["--gradient"], description = [
        "If specified, the input SVG will be superimposed on a color gradient. The value should be one or " +
                "two CSS formatted color specifications. If one is specified, a slight gradient is created based " +
                "on that color. If two are specified, the gradient is between those two."
    ], paramLabel = "<css colors>")
    public var gradient: String? = null
}
